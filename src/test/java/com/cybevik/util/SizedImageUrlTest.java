/*
 * Checks that getSizedImageUrl appends "!size" to an image URL, keeps a URL that already has a
 * size, and passes empty input through unchanged.
 */
package com.cybevik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SizedImageUrlTest {

	@Test
	public void sizedUrlAsksTheServerForTheSizeOnce() {
		assertEquals("http://img.example/a.jpg!200", ImageUtils2.getSizedImageUrl("http://img.example/a.jpg", 200));
		assertEquals("http://img.example/a.jpg!400", ImageUtils2.getSizedImageUrl("http://img.example/a.jpg!400", 200));
		assertEquals("", ImageUtils2.getSizedImageUrl("", 200));
	}
}
