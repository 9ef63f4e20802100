/*
 * Loads every saved word from the vocabulary table into a plain list and hands a tapped word to
 * WordLookupController. The activity is its own WordLookupListener, so when the lookup dialog is
 * dismissed it reloads the whole list from the table and words removed there drop out.
 */
package com.privivik.learnenglishwithstory.dict;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privivik.learnenglishwithstory.dict.entities.VocabularyDao;
import com.privivik.learnenglishwithstory.dict.entities.VocabularyEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved words. Tapping one shows its stored copy in the lookup dialog; the list follows
 * a word removed there.
 */
public class ListVocDicLearnEnglishWithStoryActivity extends AppCompatActivity implements WordLookupListener {
    private ListView listView;
    private VocabularyDao vocabularyDao;
    private WordLookupController wordLookup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Saved words");
        listView = new ListView(this);
        setContentView(listView);
        vocabularyDao = new DaoSessionProvider(this).getDaoSession().getVocabularyDao();
        wordLookup = new WordLookupController(this, this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the words' strings, so the item is the word itself.
                wordLookup.showWord((String) parent.getItemAtPosition(position));
            }
        });
        showWords();
    }

    private void showWords() {
        List<String> words = new ArrayList<String>();
        // A word saved twice shows twice, and the list keeps loadAll's row order.
        for (VocabularyEntry entry : vocabularyDao.loadAll()) {
            words.add(entry.getWord());
        }
        // A new adapter replaces the old list outright each time instead of editing it.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
    }

    @Override
    public void onDismissed() {
        showWords();
    }
}
