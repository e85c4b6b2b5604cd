/*
 * Integer status codes: small values for request, network and parsing results, plus separate
 * values for player and unknown errors.
 */
package com.belnovio.android.common;

/**
 * Values are not declared in number order (4 and 10 come last), so check the whole list before
 * picking a new number.
 */
public class ErrorCode {
    
	/**
	 * 正常
	 */
	public final static int kSuccess							= 0;

	/**
	 * 异步请求错误
	 */
	public final static int kAsyncRequestFailed					= 1;
	
	/**
	 * 异步请求到错误对象
	 */
	public final static int kAsyncRequestObjectCastError		= 2;
	
	
	/**
	 * 表示当前URL未验证
	 */
	public final static int kInvalidURLFormat					= 5;
	/**
	 * 表示当前执行JAVA代码出错
	 */
	public final static int kJavaException						= 6;
	/**
	 * 表示当前URL中，没有找到解析器，不支持该URL的解析
	 */
	public final static int kUnsupportedParser					= 7;
	/**
	 * 表示HTML内容错误
	 */
	public final static int kHtmlContentError					= 8;
	/**
	 * 表示JSON解析出错
	 */
	public final static int kJsonParseFailed 					= 9;
	
	/**
	 * 表示m3u8内的文件为空
	 */
	public final static int kM3u8ContentZero					= 11;

	/**
	 * 表示已达最大解析线程数
	 */
	public final static int kMaxParserThread					= 12;
	
	/**
	 * 表示获取内容为空
	 */
	public final static int kZeroContent						= 13;
	
	/**
	 * 表示执行LUA发生异常
	 */
	public final static int kLuaException						= 14;
	
	/**
	 * 内容过期了
	 */
	public final static int kContentExpire						= 15;
	
	/**
	 * 网络存储不存在
	 */
	public final static int kNetworkFileNotFound				= 16;
	
	/**
	 * 网络IO失败
	 */
	public final static int kNetworkIOFailed					= 4;
	
	/*
	 * kInvalidJsonContent后端返回的内容为空
	 */
	public final static int kInvalidJsonContent					= 10;
	
	/**
	 * Player errors start at 0x100 (256), above all the request and parsing codes.
	 */
	public final static int kPlayerOpenError 					= 0x100;
	
	/**
	 * 0xFFFF (65535) is the catch-all for failures with no more specific code.
	 */
	public final static int kUnknownError						= 0xFFFF;
}
