/*
 * Tests whether a string contains any of a fixed set of literal emoji sequences. A static
 * initializer fills emojiPatterns once, when the class loads, through addEmojiPattern.
 * containsEmoji then scans a string against every stored pattern. Each pattern is paired with a
 * string resource id in the map, but containsEmoji reads only the keys.
 */
package com.cybevik.ui.base;

import android.text.Spannable;

import com.cybevik.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {

	/**
	 * Process-wide Spannable.Factory, obtained once at class load.
	 */
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	/**
	 * Maps each compiled literal pattern to a string resource id. Pattern does not override equals
	 * or hashCode, so every put adds a new entry even when two patterns come from the same text.
	 * The HashMap's iteration order is unspecified.
	 */
	private static final Map<Pattern, Integer> emojiPatterns = new HashMap<Pattern, Integer>();

	static {
    	// Runs once, when the class is first used, so the map is complete before containsEmoji can
    	// read it. No code here modifies the map afterwards.
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_01);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_02);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_03);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_04);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_05);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_06);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_07);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_08);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_09);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_10);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_11);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_12);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_13);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_14);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_15);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_16);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_17);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_18);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_19);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_20);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_21);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_22);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_23);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_24);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_25);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_26);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_27);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_28);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_29);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_30);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_31);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_32);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_33);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_34);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_35);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_37);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_38);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_39);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_40);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_41);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_42);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_43);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_44);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_45);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_46);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_47);
    	addEmojiPattern(emojiPatterns, "", R.string.emojis_48);
    }

    /**
     * Pattern.quote makes the emoji text match literally, so characters such as '*' or '?' inside
     * it are not treated as regex syntax.
     */
    private static void addEmojiPattern(Map<Pattern, Integer> patterns, String emoji, int resource) {
        patterns.put(Pattern.compile(Pattern.quote(emoji)), resource);
    }

    /**
     * Returns true at the first pattern that find() locates anywhere in str, and false if none
     * match or the map is empty; because any single match decides, the map's order does not change
     * the result. str must not be null, since Pattern.matcher throws a NullPointerException on
     * null input.
     */
    public static boolean containsEmoji(String str){
    	for (Entry<Pattern, Integer> entry : emojiPatterns.entrySet()) {
            Matcher matcher = entry.getKey().matcher(str);
            if(matcher.find()){
            	return true;
            }
		}
    	return false;
    }
}
