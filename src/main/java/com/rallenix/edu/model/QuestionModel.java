/*
 * Holds one question of an exam paper: its text, answer type, marks gained and lost, explanation
 * and images. Its options sit beneath it at options/{option} and are read as OptionModel; key is
 * set after reading.
 */
package com.rallenix.edu.model;

import java.util.Map;

/**
 * One question of a paper, center/{c}/exam/paper/{exam}/{paper}/{question}: type is radio, checkbox,
 * textfields or textarea; key is filled in by the app.
 */
public class QuestionModel {

    private String question;
    private String type;
    /**
     * Marks for a right answer: in the answer sheet test, q1 has marks 4 and shows +4 when its
     * correct option is chosen.
     */
    private int marks;
    /**
     * Marks taken off for a wrong answer, 0 when absent. q2 has lost 1 and shows -1, and a
     * textfields question with lost 1 answered wrongly brings its paper to -1 / 8.
     */
    private int lost;
    private String explanation;
    private Map<String, String> images;
    private String key;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMarks() {
        return marks;
    }

    public void setMarks(int marks) {
        this.marks = marks;
    }

    public int getLost() {
        return lost;
    }

    public void setLost(int lost) {
        this.lost = lost;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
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
}
