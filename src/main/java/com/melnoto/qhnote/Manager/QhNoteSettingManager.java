/*
 * Keeps the pen colour and pen size selector ImageViews in step with the chosen values. Colour
 * views map to ARGB colours by view id and back again. The chosen colour view gets a check image,
 * a different one for white, and all other views are cleared. Size views are indexed from 1, and
 * the chosen one gets a light grey round background while the rest are cleared.
 */
package com.melnoto.qhnote.Manager;

import android.graphics.Color;
import android.widget.ImageView;

import com.melnoto.qhnote.R;

import java.util.List;

public class QhNoteSettingManager {

    /**
     * Clears every view in imgViews, marks v and returns its colour. If v is not one of the eight
     * colour views, it stays marked with note_ok and 0 is returned.
     */
    public static int setPenColorStatusView(ImageView v, List<ImageView> imgViews){
        for (ImageView i: imgViews){
            i.setImageResource(0);
        }
        v.setImageResource(R.mipmap.note_ok);
        int color=getPenColor(v.getId());
        if(color==Color.WHITE)
            v.setImageResource(R.mipmap.note_select);
        return color;
    }

    /**
     * The viewId argument is a colour value, mapped to its view id first. An unknown colour maps
     * to 0, which normally matches no view, so every view ends up cleared.
     */
    public static void initPenColor(int viewId, List<ImageView> imgViews){
        int id=getViewIdByColor(viewId);
        for (ImageView i: imgViews) {
            if(i.getId()==id)
                if(id==R.id.iv_color_white)
                    i.setImageResource(R.mipmap.note_select);
                else
                    i.setImageResource(R.mipmap.note_ok);
            else
                i.setImageResource(0);
        }
    }

    public static void initPenSize(int size, List<ImageView> imgViews){
        // size is 1-based, so size 3 selects imgViews.get(2); a size below 1 or above the list
        // length throws IndexOutOfBoundsException.
        int radioId = size-1;
        ImageView v=imgViews.get(radioId);
        for(ImageView i: imgViews){
            i.setBackgroundResource(0);
        }
        v.setBackgroundResource(R.drawable.round_lightgray);
    }

    private static int getPenColor(int viewId){
        // Stays 0 (fully transparent) when the id matches none of the eight colour views.
        int penColor=0;
        if (viewId == R.id.iv_color_red)
            penColor= Color.RED;
        else if (viewId == R.id.iv_color_green)
            penColor= Color.GREEN;
        else if (viewId == R.id.iv_color_blue)
            penColor= Color.BLUE;
        else if (viewId == R.id.iv_color_black)
            penColor= Color.BLACK;
        else if (viewId == R.id.iv_color_white)
            penColor= Color.WHITE;
        else if (viewId == R.id.iv_color_yellow)
            penColor= 0xFFFFD67E;
        else if (viewId == R.id.iv_color_purple)
            penColor= 0xFFD879DE;
        else if (viewId == R.id.iv_color_skyblue)
            penColor= 0xFF6F8196;
        return penColor;
    }

    /**
     * Inverse of getPenColor: takes an ARGB colour and returns its selector view id, or 0 for any
     * colour outside the eight.
     */
    private static int getViewIdByColor(int viewId){
        int penColor = 0;
        switch (viewId){
            case Color.RED:
                penColor= R.id.iv_color_red;
                break;
            case Color.GREEN:
                penColor= R.id.iv_color_green;
                break;
            case Color.BLUE:
                penColor= R.id.iv_color_blue;
                break;
            case Color.BLACK:
                penColor= R.id.iv_color_black;
                break;
            case Color.WHITE:
                penColor= R.id.iv_color_white;
                break;
            case 0xFFFFD67E:
                penColor= R.id.iv_color_yellow;
                break;
            case 0xFFD879DE:
                penColor= R.id.iv_color_purple;
                break;
            case 0xFF6F8196:
                penColor= R.id.iv_color_skyblue;
                break;
        }
        return penColor;
    }

    public static int setPenSizeStatusView(ImageView v, List<ImageView> imgViews){
        for(ImageView i: imgViews)
            i.setBackgroundResource(0);
        v.setBackgroundResource(R.drawable.round_lightgray);
        // The default of 1 covers any id that is not one of the four weight views; iv_weight_03
        // returns 3, matching the 1-based size initPenSize expects.
        int penSize=1;
        int id = v.getId();
        if (id == R.id.iv_weight_01)
            penSize=1;
        else if (id == R.id.iv_weight_02)
            penSize=2;
        else if (id == R.id.iv_weight_03)
            penSize=3;
        else if (id == R.id.iv_weight_04)
            penSize=4;
        return penSize;
    }
}
