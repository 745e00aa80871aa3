/*
 * Holds one answer choice of a question. option, correct and images come from the option node;
 * key, questionKey and answered are set in memory afterwards, tying the option to its question and
 * to whether the student picked it.
 */
package com.rallenix.edu.model;

import java.util.Map;

/**
 * One option of a question, center/{c}/exam/paper/{exam}/{paper}/{question}/options/{option}. key, questionKey
 * and answered are filled in by the app.
 */
public class OptionModel {

    private String option;
    /**
     * A primitive, so an option with no correct child counts as wrong; in the test paper only the
     * right choices carry correct: true.
     */
    private boolean correct;
    private Map<String, String> images;
    private String key;
    private String questionKey;
    /**
     * Stays false until the app marks the option as chosen.
     */
    private boolean answered;

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getQuestionKey() {
        return questionKey;
    }

    public void setQuestionKey(String questionKey) {
        this.questionKey = questionKey;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
