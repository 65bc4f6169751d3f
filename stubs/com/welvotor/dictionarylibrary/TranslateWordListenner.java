package com.welvotor.dictionarylibrary;

/**
 * Stand-in for the maker's dictionary library (not available): told which word was tapped.
 */
public interface TranslateWordListenner {
    void translateWord(String word);
}
