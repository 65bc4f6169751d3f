/*
 * Compile-time constants: a pro flag and the base addresses that request URLs are built from, such
 * as the vote call in ListGrammarLessonsActivity, which appends "/vote?id=…&vote=…" to the grammar
 * base.
 */
package com.welvotor.listen.english.story;

public class AppConfig {
    public static final boolean IS_PRO = false;
    public static final String SERVER_LISTENING_LINK = "http://stories.example/apiv1/api/story";
    public static final String SERVER_GRAMMAR_LINK = "http://stories.example/apiv1/api/grammar";
    public static final String SERVER_IMG_LINK = "http://stories.example/img";
}
