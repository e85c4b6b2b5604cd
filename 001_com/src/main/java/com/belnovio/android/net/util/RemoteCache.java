/*
 * Key-value store kept on a remote HTTP service. Reads fetch a value and, by default, AES-decrypt
 * it from Base64. Writes AES-encrypt the value, send it by sync or async POST, and append an
 * expiry. Upload URLs carry a timestamp taken from a time endpoint and an MD5 signature over that
 * time, the key and a fixed salt. Fetch, crypto and time failures are caught and turned into empty
 * strings or a local-clock fallback rather than exceptions.
 */
package com.belnovio.android.net.util;

import android.util.Base64;

import com.belnovio.android.util.MD5Util;
import com.belnovio.android.util.Utility;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RemoteCache {
	public static final String kLogTag = "RemoteCache";
	private static final String kTimeApi = "http://api.service.example/v20/tv/Time.aspx";
	private static final String kAssistApi = "http://api.service.example/v20/tv/RemoteCache.aspx";
	/**
	 * An empty fetch returns "" without decrypting, and a decryption failure also returns "".
	 */
	public String getKV(final String key) {
		final String valString = getKVWithoutDecrypt(key);
		if(!Utility.stringIsEmpty(valString)) {
			String decryptRes = DecryptPKCS5(valString, "YOUR_AES_KEY_16B");
			return decryptRes;
		}
		return valString;
	}
	public String getKVWithoutDecrypt(final String key) {
		String requestUrl = buildRequestUrl(key);
		String valString = "";
		try {
			valString = HttpRequest.httpRequestString(requestUrl);
		} catch (Throwable e) {

			e.printStackTrace();
		}
		if(Utility.stringIsEmpty(valString)) {
			valString = "";
		}
		return valString;
	}
	
	/**
	 * If encryption fails, "" is posted as the value; the string's bytes use the platform default
	 * charset.
	 */
	public void setKVAsync(final String key, final String val, int expire){
			String uploadUrl = buildUploadUrl(key, expire);
			String encryptString = encryptPKCS5(val, "YOUR_AES_KEY_16B");
			HttpRequest.asyncPost(uploadUrl, encryptString.getBytes());

	}

	public void setKVSync(final String key, final String val, int expire){

			String uploadUrl = buildUploadUrl(key, expire);
			String encryptString = encryptPKCS5(val, "YOUR_AES_KEY_16B");
			HttpRequest.syncPost(uploadUrl, encryptString.getBytes());

	}
	
	public void setKVWithOutEncryptAsync( String key,String val, int expire){
		
				String uploadUrl = buildUploadUrl(key, expire);
				HttpRequest.asyncPost(uploadUrl, val.getBytes());
		
	}

	public void setKVWithOutEncryptsync( String key,String val, int expire){

				String uploadUrl = buildUploadUrl(key, expire);
				HttpRequest.syncPost(uploadUrl, val.getBytes());

	}
	
	/**
	 * Null key or text yields "". The key bytes must be 16, 24 or 32 long for AES, otherwise init
	 * throws and "" is returned. Base64.DEFAULT output includes line breaks.
	 */
	public static synchronized String encryptPKCS5(String encryptedText,String key){
		if(key== null || encryptedText== null){
			return "";
		}	
		try{					
			 SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			 Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			 cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		     byte[] encrypted = cipher.doFinal(encryptedText.getBytes());		     
		     return Base64.encodeToString(encrypted, Base64.DEFAULT);
		}
		catch(Exception ex){
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Reverses encryptPKCS5 with the same key. Empty input, bad Base64 or a padding mismatch from
	 * a wrong key all return "".
	 */
	public static synchronized String DecryptPKCS5(String decryptText,String key){
		try{
			if(Utility.stringIsEmpty(decryptText)){
				return "";
			}
			byte[] encrypted1 = Base64.decode(decryptText, Base64.DEFAULT);
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(encrypted1);
			String originalString = new String(original);
			return originalString;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return "";
		}
	}
	/**
	 * Key is appended without URL encoding, so keys with reserved characters change the query.
	 */
	private String buildRequestUrl(final String key){
		final StringBuilder sb = new StringBuilder();
		sb.append(kAssistApi).append("?m=get");
		sb.append("&k=").append(key);
		sb.append("&apptype=").append(Utility.getAppType().toString());
		sb.append("&v=").append(Utility.getVersionCode());
		return sb.toString();
	}
	/**
	 * The signature is MD5 of time_key_salt. For time 12345 and key "abc", the hashed text is
	 * "12345_abc_" followed by the salt. The server's clock is used so the time and the signature
	 * agree.
	 */
	private String buildUploadUrl(final String key,int expire){
		final StringBuilder sb = new StringBuilder();
		long time = getTime();
		sb.append(kAssistApi).append("?m=set");
		sb.append("&t=").append(time);
		sb.append("&k=").append(key);
		String sign = MD5Util.getMD5String(time + "_" + key + "_" + "YOUR_SIGN_SALT");
		sb.append("&s=").append(sign);
		sb.append("&e=").append(expire);
		sb.append("&apptype=").append(Utility.getAppType().toString());
		sb.append("&v=").append(Utility.getVersionCode());
		return sb.toString();
	}
	/**
	 * Parses the time endpoint's reply; any exception falls back to System.currentTimeMillis,
	 * which is in milliseconds.
	 */
	private long getTime(){
		try {
			return Utility.parseInt(HttpRequest.httpRequestString(kTimeApi));
		} catch (ClassCastException ce){
			ce.printStackTrace();
		} catch (Exception localException){
			localException.printStackTrace();
		}
		return System.currentTimeMillis();
	}
}
