/*
 * Lists selectable app languages in a RecyclerView, turning each LanguageOption into a label in
 * its own language and colouring it by kind or availability. setLanguages replaces the list and
 * redraws every row. Each holder picks its styling scheme once, at creation, from
 * LanguageManager.isLocaleAllowed. Labels come from getLanguageDisplayName, which combines the
 * locale's own name, fixed spellings for three codes, and string resources for system and default
 * entries.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import recycler.BaseRecyclerAdapter;

import app.language.LanguageManager;

import app.locale.LanguageOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class LanguageAdapter extends BaseRecyclerAdapter<LanguageAdapter.LanguageViewHolder> {

    private List<LanguageOption> languages = new ArrayList<>();
    /**
     * Application context, used for string and colour lookups without needing an Activity.
     */
    private final Context context = TaxophoneApplication.instance();

    private String getLanguageDisplayName(LanguageOption option) {
        Locale displayLocale = new Locale(option.getCode());
        // The option's code serves as both the locale and the display language, so each language
        // is named in itself.
        String languageDisplayName = displayLocale.getDisplayName(displayLocale);

        // These three codes get fixed native names instead of whatever Locale returns for them.
        if (option.getCode().equals("tg")) {
            languageDisplayName = "тоҷикӣ";
        } else if (option.getCode().equals("tt")) {
            languageDisplayName = "Татарча";
        } else if (option.getCode().equals("ab")) {
            languageDisplayName = "Аҧсуа бызшәа";
        }

        // SYSTEM discards the locale name entirely, DEFAULT inserts it into a formatted resource
        // string, and other kinds keep it unchanged.
        switch (option.getKind()) {
            case SYSTEM:
                languageDisplayName = context.getString(R.string.provider_locale_system_lang);
                break;

            case DEFAULT:
                languageDisplayName = context.getString(R.string.provider_locale_default_lang, languageDisplayName);
                break;
        }

        // Upper-cases only the first character and keeps the rest as it is, so "русский" becomes
        // "Русский".
        languageDisplayName = languageDisplayName.substring(0, 1).toUpperCase() + languageDisplayName.substring(1);
        return languageDisplayName;
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_lang, parent, false);

        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position), position);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public void setLanguages(List<LanguageOption> languages) {
        // Stored by reference; notifyDataSetChanged then rebinds every visible row.
        this.languages = languages;
        notifyDataSetChanged();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup container;
        private final TextView titleView;
        private final boolean highlightEnabled;

        LanguageViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.item_lang_view);
            titleView = view.findViewById(R.id.item_lang_title);

            // Read once per holder, so a recycled holder keeps this scheme even if the setting
            // changes later.
            highlightEnabled = LanguageManager.getInstance().isLocaleAllowed();
        }

        void bind(LanguageOption option, int position) {
            String languageDisplayName = getLanguageDisplayName(option);
            titleView.setText(languageDisplayName);

            // Two styling schemes: by option kind when locales are allowed, and by LanguageManager
            // availability otherwise.
            if (highlightEnabled) {
                styleDefaultLanguage(option, position);
            } else {
                styleLanguageAvailability(option, position);
            }
        }

        private void styleDefaultLanguage(LanguageOption option, int position) {
            LanguageOption.LanguageKind kind = option.getKind();

            if (kind.equals(LanguageOption.LanguageKind.DEFAULT)) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
            }

            if (kind.equals(LanguageOption.LanguageKind.SYSTEM)) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            boolean isDefault = kind.equals(LanguageOption.LanguageKind.DEFAULT);
            boolean isSystem = kind.equals(LanguageOption.LanguageKind.SYSTEM);

            // Only ordinary languages get the primary colour and setupItemView; DEFAULT and SYSTEM
            // rows skip the item setup.
            if (!isDefault && !isSystem) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
                setupItemView(container, position);
            }
        }

        private void styleLanguageAvailability(LanguageOption option, int position) {
            // Available languages are shown in the accent colour without item setup; unavailable
            // ones get the primary colour and setupItemView.
            if (LanguageManager.getInstance().isLanguageAvailable(option)) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
            } else {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
                setupItemView(container, position);
            }
        }
    }
}
