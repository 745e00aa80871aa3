package com.rallenix.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sits one exam paper: "name" (exam - paper, the title), "key" (exam key) and "key2" (paper key).
 * QuestionAdapter and OptionsRecyclerAdapter cast their context to this class: they read the
 * student's answers through hasAnswer/getAnswer, set fileName before the camera (request 20) and
 * use the gallery (request 21), whose results come back to onActivityResult.
 */
public class UserExaminationActivity extends AppCompatActivity {

    public String fileName;
    private String name, examKey, paperKey;
    /** The student's answers by questionKey + "/" + optionKey: the option's text, or "true" when chosen. */
    private final HashMap<String, String> answers = new HashMap<>();
    /** Images picked for answers (camera file or gallery URI), kept in memory. */
    private final ArrayList<String> answerImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_examination);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        name = getIntent().getStringExtra("name");
        examKey = getIntent().getStringExtra("key");
        paperKey = getIntent().getStringExtra("key2");
        if (!TextUtils.isEmpty(name))
            setTitle(name);
    }

    public boolean hasAnswer(String questionKey, String optionKey) {
        return answers.containsKey(questionKey + "/" + optionKey);
    }

    public String getAnswer(String questionKey, String optionKey) {
        return answers.get(questionKey + "/" + optionKey);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 20 && fileName != null) {
            answerImages.add(MyUtils.getCacheImagePath(this, fileName).toString());
        } else if (requestCode == 21 && data != null && data.getData() != null) {
            answerImages.add(data.getData().toString());
        }
    }
}
