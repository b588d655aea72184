package com.ralronor.s49ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StatusTerminal#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StatusTerminal extends Fragment {
    private SystemStatusBean systemStatusInfo;
    private Terminal mSubFragmentTerminal;
    private ArrayList<S49device> ms49network;

    public StatusTerminal() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment StatusTerminal.
     */
    public static StatusTerminal newInstance(String param1, String param2) {
        StatusTerminal fragment = new StatusTerminal();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ms49network = getArguments().getParcelableArrayList("S49list");
        }

        systemStatusInfo = new SystemStatusBean();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_status_terminal, container, false);
        addTerminal();
        return v;
    }

    private void addTerminal()
    {
        // Adds the child once, passing the "S49list" argument through; a recreated view keeps the
        // same Terminal.
        // A recreated fragment gets its child back from the child manager.
        if (mSubFragmentTerminal == null)
            mSubFragmentTerminal = (Terminal) getChildFragmentManager().findFragmentByTag("Terminal");
        if (mSubFragmentTerminal == null) {
            mSubFragmentTerminal = new Terminal();
            Bundle args = new Bundle();
            args.putParcelableArrayList("S49list", ms49network);
            mSubFragmentTerminal.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.framestatusterminal, mSubFragmentTerminal,"Terminal")
                    .commit();
        }
    }

    /**
     * Requires onCreateView to have run; with no check here, an absent child throws
     * NullPointerException.
     */
    public void writeOutputText(String outputText)
    {
        mSubFragmentTerminal.writeOutputText(outputText);
    }

    /**
     * The new list goes only to the child; ms49network here keeps the list given in the arguments.
     */
    public void updateDeviceList(ArrayList <S49device>ms49Network)
    {
        mSubFragmentTerminal.updateDeviceList(ms49Network);
    }


    /**
     * Throws if the child was not yet created; lastnodeselected and the device go to the child
     * unchanged.
     */
    public void updateView(int lastnodeselected, S49device ls49device) {
        if (mSubFragmentTerminal != null)
            mSubFragmentTerminal.updateRegisters(lastnodeselected,ls49device);
        else
            throw new RuntimeException("Null Terminal Fragment in updateView");
    }

    /**
     * Sent, received and retry counts are passed to the child as given; throws if it was not yet
     * created.
     */
    public void updateStat(int sent,int received,int retry) {
        if (mSubFragmentTerminal != null)
            mSubFragmentTerminal.updateStat(sent,received,retry);
        else
            throw new RuntimeException("Null Terminal Fragment in updateStat");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
