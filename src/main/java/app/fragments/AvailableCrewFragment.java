package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import app.base.BaseFragment;

import handlers.CrewPageHandler;

import crews.Crew;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * Shows one crew. crew and callback are set through newInstance, which also puts the crew in the
 * arguments Bundle. A fragment the system recreates reads the crew back from there; its callback
 * stays null, so it shows the crew without the pager's loads.
 */
public class AvailableCrewFragment extends BaseFragment
{
    private static final String ARG_CREW = "crew";

    private Crew crew;
    private CrewInfoView crewInfoView;
    private CrewPageHandler callback;

    public static AvailableCrewFragment newInstance(Crew crew, CrewPageHandler callback)
    {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crew = crew;
        fragment.callback = callback;
        Bundle arguments = new Bundle();
        arguments.putString(ARG_CREW, new Gson().toJson(crew));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (crew == null)
            crew = new Gson().fromJson(requireArguments().getString(ARG_CREW), Crew.class);
        bindCrewInfoView(view);
        showCrew();
    }

    private void bindCrewInfoView(View view)
    {
        crewInfoView = view.findViewById(R.id.available_crew_info);
        // The loader is attached before showCrew, which fills and refreshes this view.
        if (callback != null)
            crewInfoView.attachLoader(callback.getLoads());
    }

    public void notifyCallback()
    {
        callback.invoke();
    }

    /**
     * Public, but usable only after onViewCreated, because crewInfoView is bound there.
     */
    public void showCrew()
    {
        crewInfoView.setAvailableCrew(crew);
        crewInfoView.updateView();
    }

}
