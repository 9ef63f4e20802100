/*
 * Runs a word lookup dialog. It checks the local vocabulary table first, and a saved word is drawn
 * from its stored JSON. Other words are fetched over HTTP in a chain of up to three sources, each
 * tried only when the one before returns nothing usable. Every successful source goes through
 * showResults, which fills the meaning and example lists, and through the two pronunciation rows
 * spoken by US and UK text-to-speech engines. translate and the response callbacks share
 * searchWord, savedCount and the result strings with the save button, which inserts or deletes the
 * vocabulary row for searchWord. The chosen target language is kept in the "lang" and "langPos"
 * preferences.
 */
package com.privivik.learnenglishwithstory.dict;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.app.Dialog;
import com.rey.material.widget.EditText;
import com.privivik.learnenglishwithstory.R;
import com.privivik.learnenglishwithstory.dict.entities.DaoSession;
import com.privivik.learnenglishwithstory.dict.entities.VocabularyDao;
import com.privivik.learnenglishwithstory.dict.entities.VocabularyEntry;
import com.privivik.learnenglishwithstory.network.HttpRequestTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordLookupController implements WordTapListener {

    /**
     * Built once in createDialog; every view used below is looked up inside it, so it must exist
     * before translate or showWord run.
     */
    Dialog dialog;
    AppUtils prefs;
    /**
     * Shows a filled icon when searchWord is stored and an outline otherwise; translate hides it
     * until there is a result to save.
     */
    ImageView saveButton;
    Spinner languageSpinner;

    /**
     * Lower-cased by translate and used as the key for every vocabulary query, as the label of
     * both pronunciation rows and as the text spoken by text-to-speech.
     */
    private String searchWord = "";
    /**
     * Set together with searchWord in translate; showWord writes it back into the input when it is
     * handed a blank word.
     */
    private String displayWord = "";

    /**
     * Number of stored rows whose word equals searchWord, taken from a count query in translate;
     * the save button sets it to 1 after inserting and 0 after deleting, and any value above 0
     * means "stored".
     */
    long savedCount = 0;
    private String translation = "";
    private String pronunciation = "";
    private String phonetic = "";
    private String exampleText = "";
    /**
     * The response's meaning and example arrays kept as JSON text, so the save button can store
     * exactly what is shown.
     */
    private String meaningsJson = "";
    private String examplesJson = "";

    /**
     * Created on each createDialog call; the language is set only once the engine reports it is
     * ready, and a failure is only logged.
     */
    private TextToSpeech usTts;
    private TextToSpeech ukTts;

    /**
     * Read from the "lang" preference when translate starts the request chain; the later fallback
     * requests reuse it.
     */
    String languageCode;
    DaoSession daoSession;
    VocabularyDao vocabularyDao;

    /**
     * Null when the one-argument constructor was used; then dismissing the dialog notifies nobody.
     */
    WordLookupListener listener;
    Activity activity;
    /**
     * The dialog's text field; the translate button, the language spinner and the save button all
     * read the word from it.
     */
    EditText wordInput;

    /**
     * Sets up preferences, the DAO session and the dialog; dismissal is reported to no listener.
     */
    public WordLookupController(Activity activity) {
        this.activity = activity;
        prefs = new AppUtils(activity);
        daoSession = new DaoSessionProvider(activity).getDaoSession();
        vocabularyDao = daoSession.getVocabularyDao();

        createDialog();
    }

    /**
     * Same setup as the other constructor, but listener is told each time the dialog is dismissed.
     */
    public WordLookupController(Activity activity, WordLookupListener listener) {
        this.activity = activity;
        prefs = new AppUtils(activity);
        daoSession = new DaoSessionProvider(activity).getDaoSession();
        vocabularyDao = daoSession.getVocabularyDao();
        this.listener = listener;

        createDialog();
    }

    /**
     * The dialog and its view listeners are built only while dialog is null. The show listener and
     * both text-to-speech engines are set again on every call.
     */
    private void createDialog() {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Emptying the input on dismiss means a later spinner change, which translates
                    // only a non-empty input, does nothing while the dialog is closed.
                    wordInput.setText("");

                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });

            // Lets the hardware volume keys adjust the media stream while the dialog is in front.
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The content layout must be set before the findViewById calls below, which look up
            // views inside it.
            dialog.title("Translate English into...").contentView(R.layout.dialog_translate).cancelable(true);

            // -1 means no language position has been saved yet; the show listener then picks one
            // from the device locale.
            int langPosition = prefs.getIntPref("langPos", -1);
            languageSpinner = dialog.findViewById(R.id.chooseLanguage);
            if (langPosition != -1) {
                languageSpinner.setSelection(langPosition);
            }

            // The word-list icon opens the vocabulary list screen; translate hides it when that
            // screen is already the host or the table is empty.
            dialog.findViewById(R.id.imgWordList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ListVocDicLearnEnglishWithStoryActivity.class);
                    activity.startActivity(intent);
                }
            });

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The code array is indexed in spinner order, so position 3 saves codes[3] as
                    // "lang" and 3 as "langPos". The code goes into request URLs, and the position
                    // restores the spinner next time.
                    String[] codes = activity.getResources().getStringArray(R.array.listcode);
                    prefs.putStringPref("lang", codes[position]);
                    prefs.putIntPref("langPos", position);

                    if (!wordInput.getText().toString().equals("")) {
                        // Re-runs the lookup for the current input in the new language; passing
                        // false makes translate call dialog.show, which keeps the open dialog as
                        // it is.
                        translate(wordInput.getText().toString(), false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });

            dialog.findViewById(R.id.tab1).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Tab 1 marks itself pressed and shows the meaning list; returning false lets
                    // the touch go on to the view's normal handling.
                    dialog.findViewById(R.id.tab1).setPressed(true);
                    dialog.findViewById(R.id.tab2).setPressed(false);
                    dialog.findViewById(R.id.meaningWrapper).setVisibility(View.VISIBLE);
                    return false;
                }
            });

            dialog.findViewById(R.id.tab2).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Tab 2 marks itself pressed and hides the meaning list; it also returns false
                    // so normal touch handling still runs.
                    dialog.findViewById(R.id.tab1).setPressed(false);
                    dialog.findViewById(R.id.tab2).setPressed(true);
                    dialog.findViewById(R.id.meaningWrapper).setVisibility(View.GONE);
                    return false;
                }
            });

            wordInput = dialog.findViewById(R.id.word);
            dialog.findViewById(R.id.translate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing true skips dialog.show and makes translate fetch again even when the
                    // word is already stored.
                    translate(wordInput.getText().toString(), true);
                }
            });

            ((ImageView) dialog.findViewById(R.id.playAudio)).setImageResource(R.drawable.ic_sound);
            saveButton = dialog.findViewById(R.id.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save button toggles. With no stored row it inserts the current result
                    // under searchWord and sets savedCount to 1, and with a stored row it deletes
                    // the first row matching searchWord and resets savedCount.
                    if (savedCount <= 0) {
                        // Nothing is saved when there is no meaning data or the input is empty.
                        if (meaningsJson == null
                                || wordInput.getText().toString().equals("")) {
                            return;
                        }

                        VocabularyEntry entry = new VocabularyEntry();
                        entry.setWord(searchWord);
                        entry.setMean(meaningsJson);
                        entry.setExamples(examplesJson);
                        entry.setPronunciation(pronunciation);
                        entry.setTranslation(translation);
                        entry.setPhonetic(phonetic);
                        entry.setExampleText(exampleText);

                        vocabularyDao.insert(entry);
                        saveButton.setImageResource(R.drawable.ic_action_favorite);
                        savedCount = 1;
                    } else {
                        // Deletes the first row whose word matches; clearing the session
                        // afterwards drops entities it still holds for that word.
                        VocabularyEntry entry = vocabularyDao.queryBuilder().where(VocabularyDao.Properties.Word.eq(searchWord)).list().get(0);
                        vocabularyDao.delete(entry);
                        saveButton.setImageResource(R.drawable.ic_action_favorite_outline);
                        savedCount = 0;
                        daoSession.clear();
                    }
                }
            });
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on every show, but changes the selection only while no language position
                // has been saved.
                int langPosition = prefs.getIntPref("langPos", -1);
                if (langPosition == -1) {
                    // The ISO 639-2 code of the default locale is cut to its first two letters to
                    // match the code list: "fra" becomes "fr" and "deu" becomes "de".
                    String lang = Locale.getDefault().getISO3Language();
                    Log.d("getISO3Language:", lang);
                    // An empty code is left as it is, because substring(0, 2) would throw on it.
                    if (!lang.equals("")) {
                        lang = lang.substring(0, 2);
                    }
                    Log.d("getISO3Language:", lang);

                    String[] codes = activity.getResources().getStringArray(R.array.listcode);
                    // The stored position is still absent here, so the default applies: the index
                    // of the two-letter code, or -1 when the list lacks it, which the next line
                    // turns into position 0.
                    langPosition = prefs.getIntPref("langPos", Arrays.asList(codes).indexOf(lang));
                    langPosition = Math.max(langPosition, 0);
                    languageSpinner.setSelection(langPosition);
                    // Opens the spinner drop-down so the user sees and can change the guessed
                    // language.
                    languageSpinner.performClick();
                }
            }
        });

        // Engine set-up is asynchronous, so speakUs may run before the US locale is set; a failed
        // set-up or an unsupported locale is only logged.
        this.usTts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = usTts.setLanguage(Locale.US);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    }
                } else {
                    Log.e("TTS", "Initilization Failed!");
                }
            }
        });

        // The same set-up as the US engine, with the UK locale.
        this.ukTts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = ukTts.setLanguage(Locale.UK);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    }
                } else {
                    Log.e("TTS", "Initilization Failed!");
                }
            }
        });
    }

    @Override
    public void onLookupReady(String word) {
        // Called when a word is tapped; showWord decides whether to reuse the shown result or look
        // the word up.
        Log.v("word", word);
        showWord(word);
    }

    /**
     * Looks up word in the chosen language. A saved word is shown from its stored JSON. Any other
     * word, or a saved word when fromTranslateButton is true, goes to the request chain.
     * fromTranslateButton false also shows the dialog.
     */
    public void translate(String word, boolean fromTranslateButton) {
        // Lower-casing makes "The" and "the" share one vocabulary row and one count.
        searchWord = word.toLowerCase();
        displayWord = word.toLowerCase();

        // Drops entities the session still holds, so the rows loaded below are read fresh from the
        // database.
        daoSession.clear();
        savedCount = vocabularyDao.queryBuilder().where(VocabularyDao.Properties.Word.eq(searchWord)).count();
        Log.d("getTranslate", "count:" + savedCount);

        // Offline lookups still work for stored words; only an unsaved word with no network stops
        // here with a toast.
        if (prefs.isNetworkAvailable() == 0 && savedCount <= 0) {
            prefs.showToast("Please check your internet!");
        } else {

            if (!fromTranslateButton) {
                dialog.show();
            }

            // The word-list icon is hidden on the list screen itself and while the vocabulary
            // table is empty.
            if (((activity instanceof ListVocDicLearnEnglishWithStoryActivity) || vocabularyDao.loadAll().size() <= 0)) {
                dialog.findViewById(R.id.imgWordList).setVisibility(View.GONE);
            } else {
                dialog.findViewById(R.id.imgWordList).setVisibility(View.VISIBLE);
            }

            saveButton.setVisibility(View.GONE);

            // Clears the last word's result, so a save pressed before the new answer arrives finds
            // no old data to store under the new word.
            this.translation = "";
            pronunciation = "";
            phonetic = "";
            this.exampleText = "";
            this.examplesJson = "";
            this.meaningsJson = "";

            ((LinearLayout) dialog.findViewById(R.id.meaning)).removeAllViews();
            ((LinearLayout) dialog.findViewById(R.id.examples)).removeAllViews();

            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(wordInput.getWindowToken(), 0);

            if (savedCount == 0) {
                saveButton.setImageResource(R.drawable.ic_action_favorite_outline);
            } else {
                // Takes the first matching row, since a count above 0 is all that was checked.
                VocabularyEntry localVocabulary = vocabularyDao.queryBuilder().where(VocabularyDao.Properties.Word.eq(searchWord)).list().get(0);

                saveButton.setImageResource(R.drawable.ic_action_favorite);
                saveButton.setVisibility(View.VISIBLE);
                this.translation = localVocabulary.getTranslation();
                phonetic = localVocabulary.getPhonetic();
                pronunciation = localVocabulary.getPronunciation();
                exampleText = localVocabulary.getExampleText();
                meaningsJson = localVocabulary.getMean();
                examplesJson = localVocabulary.getExamples();

                // Both pronunciation rows label and speak searchWord, so they work for a stored
                // word without any request.
                showUsPronunciation();
                showUkPronunciation();
                JSONArray meanings = null;
                JSONArray examples = null;

                try {
                    if (localVocabulary.getExamples() != null) {
                        Log.d("localVocabulary", "localVocabulary.getMean(): " + localVocabulary.getMean());
                        meanings = new JSONArray(localVocabulary.getMean());
                    }

                    if (localVocabulary.getExamples() != null) {
                        examples = new JSONArray(localVocabulary.getExamples());
                    }

                    // Rebuilds the meaning and example lists from the stored JSON text.
                    showResults(meanings, examples);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // A saved word is only fetched again when the translate button was pressed
                if (!fromTranslateButton) {
                    return;
                }
            }

            // Puts the dialog in its loading state: the spinner is shown and the tabs, audio and
            // not-found views are hidden. showResults or an error path in the chain hides the
            // spinner again.
            dialog.findViewById(R.id.cannotfound).setVisibility(View.GONE);
            dialog.findViewById(R.id.tabWrapper).setVisibility(View.GONE);
            dialog.findViewById(R.id.loadingDic).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.playAudio).setVisibility(View.GONE);
            dialog.findViewById(R.id.pronUsWrapper).setVisibility(View.GONE);
            dialog.findViewById(R.id.pronUkWrapper).setVisibility(View.GONE);


            languageCode = prefs.getStringPref("lang");
            // Uri.encode percent-encodes the trimmed word for the query, so "ice cream" becomes
            // "ice%20cream".
            String encodedWord = Uri.encode(searchWord.trim());
            HttpRequestTask.HttpCallback callback = new HttpRequestTask.HttpCallback() {
                @Override
                public void onSuccess(String s) {
                    try {
                        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(wordInput.getWindowToken(), 0);

                        // The reply must be a JSON object with "result". A missing key or non-JSON
                        // text throws and only hides the spinner, without trying the next source.
                        JSONObject object = new JSONObject(s);
                        // Only "ok" with a non-empty "tuc" or "examples" array is shown. "ok" with
                        // both empty, or any other result, passes the word on to
                        // fetchFromDictionaryApi.
                        if (object.getString("result").equals("ok")) {
                            JSONArray meanings = object.getJSONArray("tuc");
                            JSONArray examples = object.getJSONArray("examples");
                            meaningsJson = meanings.toString();
                            examplesJson = examples.toString();

                            if ((meanings != null && meanings.length() > 0) || (examples != null && examples.length() > 0)) {
                                saveButton.setVisibility(View.VISIBLE);
                                showResults(meanings, examples);
                                showUsPronunciation();
                                showUkPronunciation();
                            } else {
                                fetchFromDictionaryApi(null, searchWord.trim(), languageCode);
                            }
                        } else {
                            fetchFromDictionaryApi(null, searchWord.trim(), languageCode);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                    }


                }

                @Override
                public void onError(String e) {
                    // Any error from the first request falls through to fetchFromDictionaryApi with
                    // the same trimmed word and the language code read above.
                    fetchFromDictionaryApi(null, searchWord.trim(), languageCode);

                }
            };
            // The first source asks for English translated into languageCode, as JSON, first page,
            // with tm=true.
            new HttpRequestTask(activity, "https://glosbe.com/gapi_v0_1/translate?from=eng&dest=" + languageCode + "&format=json&phrase=" + encodedWord + "&page=1&pretty=false&tm=true", callback).execute();

        }
    }

    /**
     * QUEUE_FLUSH drops anything this engine is still speaking or has queued; the parameter map
     * asks the engine for network synthesis.
     */
    public void speakUs(String sentence) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
        this.usTts.speak(sentence, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * The same as speakUs, but on the UK engine, so the two rows sound in different accents.
     */
    public void speakUk(String sentence) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
        this.ukTts.speak(sentence, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Reopens the dialog unchanged when word is non-empty and equal to searchWord. The comparison
     * is case-sensitive and searchWord is lower-cased, so tapping "The" after "the" runs a new
     * lookup.
     */
    public void showWord(String word) {
        if (word.length() > 0 && word.equals(searchWord)) {
            dialog.show();
            return;
        }

        searchWord = word;
        word.trim();

        // The dialog and the input are view objects, so the rest is posted to the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!searchWord.trim().isEmpty()) {
                    // The cursor goes to the end of the word before translate lower-cases it and
                    // shows the dialog.
                    wordInput.setText(searchWord);
                    wordInput.setSelection(searchWord.length());
                    translate(wordInput.getText().toString(), false);
                    return;
                }

                // A blank word leaves the last search in the input and shows the dialog without a
                // lookup.
                wordInput.setText(displayWord);
                dialog.show();
            }
        });
    }

    // Asks the dictionary API for the word; when it knows nothing, lookUpWord is tried next.
    private void fetchFromDictionaryApi(final VocabularyEntry entry, String searchWord, String language) {
        // Errors here end the chain with a toast; only an empty or non-"ok" reply moves on to
        // lookUpWord.
        String word = Uri.encode(searchWord.trim());
        HttpRequestTask.HttpCallback callback = new HttpRequestTask.HttpCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
                    JSONObject object = new JSONObject(s);
                    if (object.getString("result").equals("ok")) {
                        JSONArray meanings = object.getJSONArray("tuc");
                        JSONArray examples = object.getJSONArray("examples");
                        meaningsJson = meanings.toString();
                        examplesJson = examples.toString();

                        if ((meanings != null && meanings.length() > 0) || (examples != null && examples.length() > 0)) {
                            saveButton.setVisibility(View.VISIBLE);
                            showResults(meanings, examples);
                            showUsPronunciation();
                            showUkPronunciation();
                        } else {
                            // get Tuc data
                            lookUpWord(null, WordLookupController.this.searchWord.trim(), languageCode);
                        }
                    } else {
                        lookUpWord(null, WordLookupController.this.searchWord.trim(), languageCode);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String e) {
                // A failed request hides the spinner and ends the chain here with a short toast.
                dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                Toast.makeText(activity, "Sorry! Have occurred the problem. Try later", Toast.LENGTH_SHORT).show();
            }
        };
        // The query carries the encoded word and the language parameter as given.
        new HttpRequestTask(activity, "https://dictionary-api.example/apiv1/api/looked-up?word=" + word + "&lang=" + language, callback).execute();
    }

    // Loads the Glosbe page for the word and hands its HTML to the dictionary API.
    private void lookUpWord(final VocabularyEntry entry, String searchWord, String language) {
        // Makes two requests in turn: first a page for the word, then the dictionary API with that
        // page attached. Every outcome of the second ends the chain by showing results, hiding the
        // spinner or showing a toast.
        String word = Uri.encode(searchWord.trim());
        HttpRequestTask.HttpCallback callback = new HttpRequestTask.HttpCallback() {
            @Override
            public void onSuccess(String s) {
                // The page body goes into a one-item list of maps under the key "html", which is
                // handed to the next HttpRequestTask as its extra argument.
                List<Map<String, Object>> plist = new ArrayList<>();
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("html", s);
                plist.add(m);


                // The second request re-reads the searchWord field and languageCode instead of
                // this method's parameters.
                String encodedWord = Uri.encode(WordLookupController.this.searchWord.trim());
                String language = languageCode;
                HttpRequestTask.HttpCallback callback = new HttpRequestTask.HttpCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Log.d("sdfasfa", s);
                        try {
                            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(wordInput.getWindowToken(), 0);

                            JSONObject object = new JSONObject(s);
                            if (object.getString("result").equals("ok")) {
                                JSONArray meanings = object.getJSONArray("tuc");
                                JSONArray examples = object.getJSONArray("examples");
                                meaningsJson = meanings.toString();
                                examplesJson = examples.toString();

                                // The same rule as the earlier sources: at least one non-empty
                                // array is shown; otherwise a "not found" toast ends the chain.
                                if ((meanings != null && meanings.length() > 0) || (examples != null && examples.length() > 0)) {
                                    saveButton.setVisibility(View.VISIBLE);

                                    showResults(meanings, examples);
                                    showUsPronunciation();
                                    showUkPronunciation();
                                } else {
                                    dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                                    Toast.makeText(activity, "Sorry! Not found word!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                                Toast.makeText(activity, "Sorry! Not found word!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                        }


                    }

                    @Override
                    public void onError(String e) {
                        // A failed second request shows the toast and hides the spinner.
                        Toast.makeText(activity, "Sorry! Have occurred the problem. Try later", Toast.LENGTH_SHORT).show();
                        dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
                    }
                };
                new HttpRequestTask(activity, "https://dictionary-api.example/apiv1/api/looked-up?word=" + encodedWord + "&lang=" + language, callback, plist).execute();


            }

            @Override
            public void onError(String e) {
                Toast.makeText(activity, "Sorry! Have occurred the problem. Try later", Toast.LENGTH_SHORT).show();
                dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);

            }
        };
        // The page path is the fixed prefix, then the language code, then the encoded word.
        new HttpRequestTask(activity, "https://glosbe.com/en/" + language + "/" + word, callback).execute();
    }

    private void showUsPronunciation() {
        // Shows the US row labelled with searchWord. The click handler reads searchWord when
        // tapped, so it always speaks the current word.
        View viewContainer = this.dialog.findViewById(R.id.pronUsWrapper);
        viewContainer.setVisibility(View.VISIBLE);
        ((TextView) this.dialog.findViewById(R.id.pronUs)).setText(searchWord);
        this.dialog.findViewById(R.id.pronUsAudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakUs(searchWord);
            }
        });
    }

    private void showUkPronunciation() {
        // The UK counterpart: the same label and the same current-word rule, spoken by the UK
        // engine.
        View pronUkWrapper = this.dialog.findViewById(R.id.pronUkWrapper);
        pronUkWrapper.setVisibility(View.VISIBLE);
        ((TextView) this.dialog.findViewById(R.id.pronUk)).setText(searchWord);
        this.dialog.findViewById(R.id.pronUkAudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakUk(searchWord);
            }
        });
    }

    /**
     * meanings must not be null, because its length is read directly. examples may be null, which
     * shows the "No example found!" line.
     */
    private void showResults(JSONArray meanings, JSONArray examples) {
        // Hiding the keyboard is best-effort; any exception is ignored so the results still
        // render.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(wordInput.getWindowToken(), 0);
        } catch (Exception e) {

        }
        // Requests still under way for the same word (the language spinner re-runs the lookup when
        // it first shows) answer too: each answer replaces the shown one instead of adding to it.
        ((LinearLayout) dialog.findViewById(R.id.meaning)).removeAllViews();
        ((LinearLayout) dialog.findViewById(R.id.examples)).removeAllViews();
        // Becomes 1 when the meaning array is non-empty; the tab bar is shown only when this and
        // the examples are both non-empty.
        int count = 0;
        int c = meanings.length();

        if (c > 0) {
            LinearLayout meaningHolder = dialog.findViewById(R.id.meaning);
            // Counts meanings-only items in a row; a full item resets it.
            int countMean = 0;

            count++;
            // org.json's getJSONObject and getJSONArray throw when a key is missing. Items without
            // "phrase" or "meanings" therefore end up in the catch block, which picks a branch
            // from the exception message.
            for (int i = 0; i < c; i++) {
                MeaningView meaningView = new MeaningView(activity);
                try {
                    if ((meanings.getJSONObject(i).getJSONObject("phrase") != null) || (meanings.getJSONObject(i).getJSONArray("meanings") != null)) {
                        if ((meanings.getJSONObject(i).getJSONObject("phrase") != null)
                                && (meanings.getJSONObject(i).getJSONArray("meanings") != null)) {
                            meaningView.bind(meanings.getJSONObject(i).getJSONObject("phrase"), meanings.getJSONObject(i).getJSONArray("meanings"), this);

                            countMean = 0;
                        } else if ((meanings.getJSONObject(i).getJSONObject("phrase") != null)
                                && (meanings.getJSONObject(i).getJSONArray("meanings") == null)) {
                            meaningView.bind(meanings.getJSONObject(i).getJSONObject("phrase"), null, this);
                        } else {
                            // Ends the whole loop, not just this item: with five meanings-only
                            // items in a row, counts 0 to 3 let four bind and the fifth, at 4,
                            // stops the loop.
                            if (countMean > 3)
                                break;
                            meaningView.bind(null, meanings.getJSONObject(i).getJSONArray("meanings"), this);
                            countMean++;
                        }
                        meaningHolder.addView(meaningView);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    // The org.json message names the missing key. A missing "meanings" binds the
                    // phrase alone, and a missing "phrase" binds the meanings alone under the same
                    // run limit.
                    if(e.getMessage().contains("meanings")){
                        try {
                            meaningView.bind(meanings.getJSONObject(i).getJSONObject("phrase"), null, this);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }else if(e.getMessage().contains("phrase")){
                        if (countMean > 3)
                            break;
                        try {
                            meaningView.bind(null, meanings.getJSONObject(i).getJSONArray("meanings"), this);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        countMean++;
                    }
                    // In this path the view is added whichever branch ran.
                    meaningHolder.addView(meaningView);
                }

            }

        }
        // The spinner is hidden once the meanings are placed, before the examples are built.
        dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);

        LinearLayout exampleHolder = dialog.findViewById(R.id.examples);
        TextView exampleView0;
        TextView exampleView1;

        // Each example adds two lines: "first" rendered as HTML with its words made tappable
        // through this controller, and "second" in italics under it.
        if (examples != null) {
            int exCount = examples.length();
            for (int i = 0; i < exCount; i++) {
                exampleView0 = new TextView(activity);
                exampleView1 = new TextView(activity);
                exampleView1.setTextColor(activity.getResources().getColor(R.color.timer_text));
                exampleView0.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

                try {
                    exampleView0.setText(Html.fromHtml(examples.getJSONObject(i).getString("first")));
                    ExampleLinker.linkWords(exampleView0, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                exampleHolder.addView(exampleView0);
                exampleView1.setBackgroundResource(R.drawable.border_bottom);
                // For a second value of "Je suis", the line becomes "-> <i>Je suis</i>"; a missing
                // value leaves the markers around empty text.
                String text = "-> " + "<i>";

                try {
                    text += examples.getJSONObject(i).getString("second");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                text += "</i>";
                exampleView1.setText(Html.fromHtml(text));
                exampleHolder.addView(exampleView1);
            }
        }

        // With no examples, a "No example found!" line is added and the tab bar stays hidden.
        if (examples != null && examples.length() != 0) {
            if (count != 0) {
                dialog.findViewById(R.id.tabWrapper).setVisibility(View.VISIBLE);
            }
        } else {
            exampleView0 = new TextView(activity);
            exampleView0.setText("No example found!");
            exampleHolder.addView(exampleView0);
        }

        // Sets the tabs' pressed state to match whichever list is showing, so the highlight agrees
        // with the content after a refresh.
        if (dialog.findViewById(R.id.meaningWrapper).getVisibility() == View.VISIBLE) {
            dialog.findViewById(R.id.tab1).setPressed(true);
            dialog.findViewById(R.id.tab2).setPressed(false);
        } else {
            dialog.findViewById(R.id.tab1).setPressed(false);
            dialog.findViewById(R.id.tab2).setPressed(true);
        }
    }
}
