/*
 * LinearLayout that wires up a collapsible section as its children arrive: views with known ids
 * become an open control, a close control, a toggle handle and the scroll view they show or hide.
 * Each id is handled whenever that view is added, at any depth, because nested view groups get the
 * same listener and have their existing children replayed. The open control stays visible while
 * the scroll view is visible, and the close control while it is hidden; whichever of these views
 * arrives later matches its visibility to the ones already present.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlalio.cocoprin.R;

public class LayoutFolder extends LinearLayout implements ViewGroup.OnHierarchyChangeListener {

    public LayoutFolder(Context context) {
        super(context);
        registerListener();
    }

    public LayoutFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListener();
    }

    private void registerListener() {
        // Set in the constructor so that children added afterwards, such as those inflated from
        // XML, pass through onChildViewAdded.
        setOnHierarchyChangeListener(this);

    }

    @Override
    public void onChildViewAdded(View parent, final View child) {

        switch(child.getId()) {
        case R.id.tb_layout_folderopen:
            // findViewById searches this layout's whole tree; if the scroll view has not been
            // added yet, the control keeps its current visibility.
            View sv = findViewById(R.id.tb_layout_folderscrollview);
            if(sv != null) {
                if(sv.getVisibility() != View.VISIBLE)
                    child.setVisibility(View.GONE);
                else
                    child.setVisibility(View.VISIBLE);
            }

            // Hides the scroll view and this control, and reveals the close control.
            OnClickListener li = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    View sv = findViewById(R.id.tb_layout_folderscrollview);
                    if(sv != null)
                        sv.setVisibility(View.GONE);

                    child.setVisibility(View.GONE);
                    View v1 = findViewById(R.id.tb_layout_folderclose);
                    if(v1 != null)
                        v1.setVisibility(View.VISIBLE);
                }
            };
            child.setOnClickListener(li);
            break;

        case R.id.tb_layout_folderclose:
            View folderclosesv = findViewById(R.id.tb_layout_folderscrollview);
            if(folderclosesv != null) {
                if(folderclosesv.getVisibility() != View.VISIBLE)
                    child.setVisibility(View.VISIBLE);
                else
                    child.setVisibility(View.GONE);
            }

            // Shows the scroll view, hides this control and reveals the open control.
            OnClickListener closeListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    View sv = findViewById(R.id.tb_layout_folderscrollview);
                    if(sv != null)
                        sv.setVisibility(View.VISIBLE);

                    child.setVisibility(View.GONE);
                    View v1 = findViewById(R.id.tb_layout_folderopen);
                    if(v1 != null)
                        v1.setVisibility(View.VISIBLE);
                }
            };
            child.setOnClickListener(closeListener);
            break;
        case R.id.tb_layout_folderscrollview:
            View clview = findViewById(R.id.tb_layout_folderclose);
            View opview = findViewById(R.id.tb_layout_folderopen);
            // Brings both controls in line with the scroll view's starting visibility.
            if(child.getVisibility() != View.VISIBLE) {
                if(clview != null)
                    clview.setVisibility(View.VISIBLE);
                if(opview != null)
                    opview.setVisibility(View.GONE);
            } else {
                if(clview != null)
                    clview.setVisibility(View.GONE);
                if(opview != null)
                    opview.setVisibility(View.VISIBLE);
            }

            break;

        case R.id.tb_layout_folderhandle:
            // Switches only the scroll view between VISIBLE and GONE.
            OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View v1 = findViewById(R.id.tb_layout_folderscrollview);
                    if(v1 != null){
                        if(v1.getVisibility() != View.VISIBLE) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        else {
                            v1.setVisibility(View.GONE);
                        }
                    }
                }
            };

            child.setOnClickListener(clickListener);
        break;

        default:
            if(child instanceof ViewGroup){
                ViewGroup vg = (ViewGroup)child;
                // Listens on the nested group so that children it gains later are wired too; the
                // loop covers the children it already has.
                vg.setOnHierarchyChangeListener(this);

                for(int i = 0, len = vg.getChildCount(); i < len; i ++)
                    onChildViewAdded(child, vg.getChildAt(i));
            }
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
}
