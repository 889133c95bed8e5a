/*
 * A MediaController that adds a full-screen toggle button beside the standard playback buttons.
 * After the superclass builds its views in setAnchorView, the new button is inflated into the
 * first view group holding at least two image views. A click forwards to the supplied
 * VideoCtrlInterface.
 */
package ims.mobile.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;

import ims.mobile.capi.R;

public class MediaControllerEx extends MediaController {

    private Context context;
    private VideoCtrlInterface vc;
	private ViewGroup ll;

    public MediaControllerEx(VideoCtrlInterface videoController) {
        super(videoController.getContext());
        context = videoController.getContext();
        vc = videoController;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
    	// Child 0 is taken as the root of the controller layout that super.setAnchorView has just
    	// built, so this call must come after it.
    	ViewGroup mediaController = (ViewGroup) getChildAt(0);
    	
		ll = findView(mediaController);
		// Without a group of buttons, no full-screen button is added.
		if(ll == null) return;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_button_fullscreen, ll);
        View fullScreenButton = ll.findViewById(R.id.full_screen);
        if(fullScreenButton != null) {
        	fullScreenButton.setOnClickListener( new View.OnClickListener(){
        		@Override
        		public void onClick(View v) {
        			vc.toggleFullScreen();
        	    }
        	});
        }
	}
    
    // Finds the first group holding more than one button image
    private ViewGroup findView(ViewGroup group) {
    	int i_button = 0;
    	View v;
    	ViewGroup vg;
    	// Subgroups are searched depth-first before counting continues. Only direct ImageView
    	// children of this group add to the count, and the group is returned as soon as the second
    	// one is seen.
    	for(int i = 0; i < group.getChildCount(); i++) {
    		v = group.getChildAt(i);
    		if(v instanceof ViewGroup) {
    			vg = findView((ViewGroup) v);
    			if(vg != null) {
    				return vg;
    			}
    		} else if(v instanceof ImageView)
    			++i_button;
    		if(i_button > 1) {
    			return group;
    		}
    	}
    	return null;
    }

    public interface VideoCtrlInterface {
		void toggleFullScreen();
    	Context getContext();
		void pause();
		void start();
		String IS_PLAYING = "isPlaying";
		String CURRENT_POSITION = "currentPosition";
    }
}
