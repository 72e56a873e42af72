/*
 * Reads the notification file's address from the "ini" settings, falling back to DEFAULT_ADDRESS.
 * It fetches the file with a Volley GET, has Gson parse the body into a NotificationInfoBean and
 * publishes it to homeLiveData. A network or parse failure is only logged, so observers keep the
 * last value they received. onCleared stops the request queue.
 */
package com.pelriren.geekgamer.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelriren.geekgamer.bean.NotificationInfoBean;

import c3.Logger;
import config.SettingsStore;

/**
 * Fetches the home screen's notification bar (the setting "NotificationAddress" names the file)
 * and hands it to the observers.
 */
public class HomeViewModel extends AndroidViewModel {
    /**
     * Used only when the "NotificationAddress" setting is absent.
     */
    public static final String DEFAULT_ADDRESS = "https://cdn.example/notification.json";
    private final MutableLiveData<NotificationInfoBean> homeLiveData = new MutableLiveData<>();
    private LifecycleOwner owner;
    private RequestQueue requestQueue;

    public HomeViewModel(Application application) {
        super(application);
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        this.owner = owner;
    }

    public LiveData<NotificationInfoBean> getHomeLiveData() {
        return homeLiveData;
    }

    public void getNotificationInfo() {
        String url = SettingsStore.getInstance("ini", getApplication()).getString("NotificationAddress", DEFAULT_ADDRESS);
        // The queue is created on the first call and reused; each call adds a new request, so
        // repeated calls can publish several values in turn.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplication());
        }
        // Volley delivers responses on the main thread, which is why setValue rather than
        // postValue is used below.
        requestQueue.add(new StringRequest(Request.Method.GET, url, response -> {
            try {
                NotificationInfoBean bean = new Gson().fromJson(response, NotificationInfoBean.class);
                // Gson returns null for an empty body; nothing is published then.
                if (bean != null) {
                    homeLiveData.setValue(bean);
                }
            } catch (JsonParseException e) {
                Logger.e("HomeViewModel", "notification: " + e.getMessage());
            }
        }, error -> Logger.e("HomeViewModel", "notification: " + error)));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stopping the queue halts its dispatchers, so requests still pending when the ViewModel
        // is cleared are no longer processed.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }
}
