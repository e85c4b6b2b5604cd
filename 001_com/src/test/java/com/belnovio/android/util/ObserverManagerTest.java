/*
 * Checks ObserverManager with observers that record "tag:name:data" into one shared list, covering
 * delivery by name in registration order, removal of an observer from every name, and removal of a
 * whole name; it also checks the MD5 helper's output format.
 */
package com.belnovio.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObserverManagerTest {
	private final List<String> got = new ArrayList<String>();

	private MRObserver observer(final String tag) {
		return new MRObserver() {
			public void notify(String name, Object sender, Object data) {
				got.add(tag + ":" + name + ":" + data);
			}
		};
	}

	@Test
	public void deliversByNameInOrderAndStopsAfterRemoval() {
		ObserverManager m = new ObserverManager();
		MRObserver a = observer("a");
		m.addObserver("n1", a);
		// The same observer is registered under two names, so removing it must clear both.
		m.addObserver("n2", a);
		m.addObserver("n1", observer("b"));
		m.notify("n1", this, 1);
		// A name nobody registered delivers nothing and does not throw.
		m.notify("none", this, 2);
		assertEquals("[a:n1:1, b:n1:1]", got.toString());

		got.clear();
		// Removing by observer drops a from n1 and n2 while b stays on n1.
		m.removeObserver(a);
		m.notify("n1", this, 3);
		m.notify("n2", this, 4);
		assertEquals("[b:n1:3]", got.toString());

		got.clear();
		m.removeObserver("n1");
		m.notify("n1", this, 5);
		assertEquals("[]", got.toString());
	}

	@Test
	public void md5IsLowerCaseHex() {
		// Expects 32 lower-case hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5String("abc"));
	}
}
