package com.bravolor.mainmodel.others;

import android.os.AsyncTask;

/**
 * Base of the screens' background loads: doInBackground gets the strings passed to execute
 * (callers pass ""), runs off the UI thread and returns a String for onPostExecute. Subclasses
 * override only the steps they need; onPreExecute, onProgressUpdate and onPostExecute do nothing
 * by default.
 */
public abstract class GetItemsAsysn extends AsyncTask<String, Integer, String> {
}
