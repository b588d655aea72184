/*
 * Shows a grid of S49device entries from the "S49list" fragment argument, narrowed by
 * filterBigList to all, alert or error devices. Taps and long presses are reported to the host
 * activity as the chosen device's getMDA value. onCreate reads the argument, onCreateView filters
 * with All and binds the filtered list to a LittleNodeImageAdapter, and onAttach requires the host
 * to implement both listener interfaces. After a refilter, updateGrid redraws the grid.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class BigList extends Fragment {
    /**
     * Full device list; filterBigList walks it, so it must be set before the view is created.
     */
    private ArrayList<S49device> s49Network;
    /**
     * Subset shown in the grid; the click listeners index into it by position.
     */
    private ArrayList<S49device> filtereds49Network;
    private LittleNodeImageAdapter bigListAdapter;
    private GridView gridView;
    OnNodeSelectedListener mNodeSelectedCallBack;
    OnNodeLongSelectedListener mNodeLongSelectedCallBack;


    public static BigList newInstance() {
        BigList fragment = new BigList();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            s49Network = getArguments().getParcelableArrayList("S49list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_big_list, container, false);
        //Inflate and configure fragment layout
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // These rules place the fragment root right of, and bottom-aligned with, the
        // framesystemstatus view when its parent is a RelativeLayout.
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.framesystemstatus);
        params2.addRule(RelativeLayout.RIGHT_OF,R.id.framesystemstatus);
        v.setLayoutParams(params2);
        // Filtering runs before the adapter is built, so the adapter receives the populated list
        // object that later filters refill.
        filterBigList(NodeListFilterOptions.All);
        gridView = v.findViewById(R.id.bigListGrid);
        bigListAdapter = new LittleNodeImageAdapter(getActivity(), filtereds49Network);
        gridView.setAdapter(bigListAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position indexes the filtered list, so the address comes from the device
                // actually shown in that cell.
                S49device device = filtereds49Network.get(position);
                int modbusAddress = device.getMDA();
                mNodeSelectedCallBack.onNodeSelected(modbusAddress);
            }
        });

        gridView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                        S49device device = filtereds49Network.get(position);
                        int modbusAddress = device.getMDA();
                        mNodeLongSelectedCallBack.onNodeLongSelected(modbusAddress);
                        // Returning true consumes the long press, so no plain click follows it.
                        return true;
                    }
                }
        );

        return v;



    }
    //set filter here

    public void filterBigList(NodeListFilterOptions nodelistfilter){
        // Clearing in place keeps the reference handed to the adapter the one being refilled; a
        // new list is made only on the first call.
        if(filtereds49Network != null) {
            filtereds49Network.clear();
        }else{
            filtereds49Network = new ArrayList<>();
        }
        for (int i = 0; i<s49Network.size();i++){
            S49device tdevice = s49Network.get(i);

            // The non-short-circuit & evaluates isAlert or isError even when the filter does not
            // match. For example, with Errors a device that is both alert and error skips this
            // branch and is added by the next; with All every device is added.
            if((nodelistfilter == NodeListFilterOptions.Alerts) & tdevice.isAlert()){
                filtereds49Network.add(tdevice);
            }else if ((nodelistfilter == NodeListFilterOptions.Errors) & tdevice.isError()){
                    filtereds49Network.add(tdevice);
            }else if (nodelistfilter == NodeListFilterOptions.All){
                filtereds49Network.add(tdevice);
            }
        }
    }

    public void updateGrid(){
       // Either may still be null if this runs before onCreateView.
       boolean testgrid = (bigListAdapter != null) & (gridView != null);
       if(testgrid){
        bigListAdapter.notifyDataSetChanged();
        gridView.invalidateViews();
       }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        if (context instanceof OnNodeSelectedListener) {
            mNodeSelectedCallBack = (OnNodeSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNodeSelectedListener");
    }
        if (context instanceof OnNodeLongSelectedListener) {
            mNodeLongSelectedCallBack = (OnNodeLongSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNodeLongSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public interface OnNodeSelectedListener {
        public void onNodeSelected(int modbusAddress);
        }

    public interface OnNodeLongSelectedListener {
        public void onNodeLongSelected(int modbusAddress);
    }


}
