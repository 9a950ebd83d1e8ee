package base;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;

/**
 * An activity that gets the app's HTTP client builder injected (see ActivityInjections).
 */
public abstract class ActivityBase extends AppCompatActivity {

    protected OkHttpClient.Builder httpClientBuilder;
}
