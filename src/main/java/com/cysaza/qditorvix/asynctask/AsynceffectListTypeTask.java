/*
 * Fetches the list of effect categories in the background, with a language code appended to the
 * URL. It parses a JSON array of objects with name and url into EffectListType items. On the UI
 * thread it sets an EffectListTypeAdapter on the ListView and passes the same list to the context,
 * which must implement effectListTypeListener; the constructor casts it.
 */
package com.cysaza.qditorvix.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import com.cysaza.qditorvix.adapter.EffectListTypeAdapter;
import com.cysaza.qditorvix.bean.EffectListType;
import com.cysaza.qditorvix.listener.effectListTypeListener;
import com.cysaza.qditorvix.util.SyncHttp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsynceffectListTypeTask extends AsyncTask<Void, Void, List<EffectListType>> {

    private String mUrl;
    private Context mContext;
    private ListView mlv;

    private List<EffectListType> list;
    private effectListTypeListener effecttypes;
    /**
     * Language code sent to the server: 1 by default. The constructor overrides it from the
     * locale.
     */
    private int language = 1;

    private EffectListType typeL;
    private String smalltypeurl;

    public AsynceffectListTypeTask(Context context, ListView lv, String url) {
        this.mContext = context;
        this.mlv = lv;
        this.effecttypes = (effectListTypeListener) context;
        // A context that does not implement effectListTypeListener fails here with
        // ClassCastException.
        mUrl = url;
        Locale locale = mContext.getResources().getConfiguration().locale;
        // ja maps to 4 and ko to 5. zh with country CN maps to 2, and any other zh country, TW
        // included, maps to 3. Every other language maps to 1.
        if (locale.getLanguage().equals("ja")) {
            language = 4;
        } else {
            if (locale.getLanguage().equals("ko")) {
                language = 5;
            } else {
                if (locale.getLanguage().equals("zh")) {
                    if (locale.getCountry().toLowerCase().equals("cn")) {
                        language = 2;
                    } else {
                        if (locale.getCountry().toLowerCase().equals("tw")) {
                            language = 3;
                        } else {
                            language = 3;
                        }
                    }
                } else {
                    language = 1;
                }
            }
        }
        // Joined with '&', so the given url is expected to carry a query string already. For
        // en_US, "...?t=x" becomes "...?t=x&language=1".
        smalltypeurl = url + "&language=" + language;

    }

    @Override
    protected List<EffectListType> doInBackground(Void... params) {
        String json = SyncHttp.getJson(smalltypeurl, "get");
        System.out.println("--json->>" + json);
        // If the top-level parse fails, list stays null. If an item lacks name or url, getString
        // throws and the items parsed so far are returned.
        try {
            JSONArray jsonA = new JSONArray(json);
            list = new ArrayList<EffectListType>();
            for (int i = 0; i < jsonA.length(); i++) {
                typeL = new EffectListType();
                JSONObject object = jsonA.getJSONObject(i);
                String name = object.getString("name");
                String url = object.getString("url");
                typeL.setName(name);
                typeL.setUrl(url);
                list.add(typeL);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<EffectListType> result) {
        super.onPostExecute(result);
        System.out.println("--result->>" + result);
        // Runs even when result is null, so the adapter and the listener both receive whatever
        // doInBackground returned.
        EffectListTypeAdapter ae = new EffectListTypeAdapter(result, mContext);
        mlv.setAdapter(ae);
        effecttypes.getListType(result);

    }

}
