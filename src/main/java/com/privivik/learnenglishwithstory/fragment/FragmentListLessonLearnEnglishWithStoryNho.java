/*
 * Reads one lesson group from an asset JSON object: a group name and a lessons array, each lesson
 * with title, fileName, content and an optional audioUrl. It fills the static lesson list and a
 * list of titles in step, then shows the titles. A tap starts the player and passes the tapped
 * lesson, the group name and the position as intent extras.
 */
package com.privivik.learnenglishwithstory.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privivik.learnenglishwithstory.PlayLearnEnglishWithStoryActivity;
import com.privivik.learnenglishwithstory.model.Lesson2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Lists the lessons of the bundled group (assets/lessons.json); tapping one opens the player.
 */
public class FragmentListLessonLearnEnglishWithStoryNho extends Fragment {
    /**
     * The lessons of the group on show. The player reads it for next, previous and the lesson count.
     */
    public static List<Lesson2> smallLessonList;
    private String groupName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaced on every view creation, so it holds the group that this view shows.
        smallLessonList = new ArrayList<Lesson2>();
        List<String> titles = new ArrayList<String>();
        try (InputStream in = getActivity().getAssets().open("lessons.json")) {
            // The delimiter \A makes the whole stream one token, so a single next() reads all of
            // it.
            JSONObject group = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            groupName = group.getString("group");
            JSONArray lessons = group.getJSONArray("lessons");
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                // title, fileName and content are required. A missing one throws before either
                // list grows, so both lists keep the same length and one position indexes both.
                smallLessonList.add(new Lesson2(lesson.getString("title"), lesson.getString("fileName"),
                        lesson.getString("content"), lesson.optString("audioUrl", null)));
                titles.add(lesson.getString("title"));
            }
        } catch (IOException | JSONException e) {
            // Lessons read before the error stay and are listed. For example, if the third lesson
            // lacks a title, the first two still show.
            Log.e("lessons", "Cannot read the lesson data", e);
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PlayLearnEnglishWithStoryActivity.class);
                // Lesson2 is Serializable, so the whole lesson travels in the intent.
                intent.putExtra("lesson", smallLessonList.get(position));
                intent.putExtra("tenbaihoclon", groupName);
                intent.putExtra("pos", position);
                intent.putExtra("flagback", 1);
                startActivity(intent);
            }
        });
        return listView;
    }
}
