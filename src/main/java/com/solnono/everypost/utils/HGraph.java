/*
 * Custom view that draws a horizontal progress bar. It shows an empty box, a filled part in
 * proportion to posts over maxValue, marker lines for the current and minimum values with labels
 * above them, and the numbers 0, half of the maximum and the maximum below the bar. Each
 * constructor calls initialize, which builds density-scaled line paints and then calls
 * initializeHGraph. That method fills five text paints (0 for the now label, 1 for the minimum
 * label, 2 to 4 for the axis numbers) and two box paints (0 for empty, 1 for filled). onDraw reads
 * these lists by index, so after clearGraph it throws until initializeHGraph runs again. Only
 * setHBarCurrentValue asks for a redraw.
 */
package com.solnono.everypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.solnono.everypost.R;

import java.util.ArrayList;

public class HGraph extends View{

    //Paints
    ArrayList<Paint> boxPaintList;
    Paint lineMinPaint;
    Paint lineCurrentPaint;
    Paint linePaint;
    ArrayList<Paint> otherTextPaintList;
    ArrayList<String> otherTextPaintText;

    //Other valuables
    int maxValue;
    int posts;
    int minPosts;
    /**
     * Display density; pixel sizes are multiplied by it, so a 10-unit inset is 20 px at density 2.
     */
    float scalefactor;

    public HGraph(Context context) {
        super(context);
        initialize();
    }

    public HGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scalefactor = metrics.density;
        this.boxPaintList = new ArrayList<>();
        this.otherTextPaintList = new ArrayList<>();
        this.otherTextPaintText = new ArrayList<>();
        this.linePaint = new Paint();
        this.linePaint.setStrokeWidth(scalefactor);
        this.linePaint.setColor(0xffBFBFBF);

        this.lineMinPaint = new Paint();
        this.lineMinPaint.setColor(0xff999999);
        this.lineMinPaint.setStrokeWidth(2*scalefactor);

        this.lineCurrentPaint = new Paint();
        this.lineCurrentPaint.setStrokeWidth(3*scalefactor);
        this.initializeHGraph();
    }

    public void initializeHGraph(){

        // Clearing first keeps repeated calls from appending a second set of paints and texts.
        this.clearGraph();

        //Initialize other textPaints
        for (int i = 0; i < 5; i++) {
            Paint paint = new Paint();
            otherTextPaintText.add("");
            paint.setColor(Color.BLACK);
            paint.setTextSize(12*scalefactor);
            this.otherTextPaintList.add(paint);
        }

        //Set Text inputs
        this.otherTextPaintText.set(0, this.getContext().getString(R.string.point_now));
        this.otherTextPaintText.set(1, this.getContext().getString(R.string.point_start_pointing));

        //Initailize boxPaints
        Paint one = new Paint();
        one.setColor(0xffBFBFBF);
        Paint two = new Paint();
        two.setColor(Color.BLACK);

        this.boxPaintList.add(one);
        this.boxPaintList.add(two);

        // Default scale of 0 to 10.
        this.maxValue = 10;
        this.minPosts = 0;
        this.posts = 0;

    }

    /**
     * The current-value line takes the fill color. No invalidate happens here, so the change shows
     * on the next draw.
     */
    public void setHBarColors(int emptyBoxColor, int filledBoxColor){
        this.boxPaintList.get(0).setColor(emptyBoxColor);
        this.boxPaintList.get(1).setColor(filledBoxColor);
        this.lineCurrentPaint.setColor(filledBoxColor);
    }

    public void setBarColor(int barColor){
        for (int i = 0; i < this.boxPaintList.size(); i++)this.boxPaintList.get(i).setColor(barColor);

    }

    /**
     * Returns false, leaving colors alone, when idx is at or beyond the list size, which is 2
     * after initialization.
     */
    public boolean setBarColor(int idx, int barColor){
        if(idx < this.boxPaintList.size()){
            this.boxPaintList.get(idx).setColor(barColor);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Takes effect on the next draw; a value of 0 is replaced by 1 there.
     */
    public void setMaxValueForHorizontalBar(final int value){
        this.maxValue = value;
    }

    public void setMinimumPostsForPoint(final int value){ this.minPosts = value;}

    /**
     * Only setter that calls invalidate.
     */
    public void setHBarCurrentValue(final int value){
        this.posts = value;
        this.invalidate();
    }

    public boolean setHBarOtherText(final int idx, final String text, final int textSize, final int textColor){
        // Only the two marker labels (slots 0 and 1) can be changed; textSize is in density units.
        if (idx < 2 && this.otherTextPaintText.size() > 1) {
            this.otherTextPaintText.set(idx, text);
            this.otherTextPaintList.get(idx).setTextSize(textSize*scalefactor);
            this.otherTextPaintList.get(idx).setColor(textColor);
            return true;
        }
        return false;
    }


    public void clearGraph(){
        this.boxPaintList.clear();
        this.otherTextPaintList.clear();
        this.otherTextPaintText.clear();
        this.posts = 0;
        this.maxValue = 0;
        this.minPosts = 0;
    }

    /**
     * Rows from the top: the now label (y = box height minus both text sizes), the minimum label
     * below it, the bar in the middle third, and the axis numbers centred in the bottom third.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final int fullWidth = this.getWidth();
        final int fullHeigth = this.getHeight();
        // The bar is inset by twice this margin on each side.
        final int conLeftRight = (int) (10* scalefactor);

        // Divides as integers before widening: a height of 100 gives 33, so the bar spans y 34 to
        // 67.
        final double heightForBox = fullHeigth / 3;
        // Four margins are removed: at density 2 with a width of 400, the margin is 20 and the bar
        // runs from 40 to 360, a width of 320.
        final double widthForEmptyBox =(fullWidth - conLeftRight * 2 * 2);
        // Guards the division below and also changes the field, so the axis shows 1 as its
        // maximum.
        if (this.maxValue == 0) this.maxValue = 1;
        // Pixels per unit: a width of 320 with maxValue 10 gives 32 px per post.
        final double steps = widthForEmptyBox / this.maxValue;

        // Label widths are used to centre each label on its marker and to keep it inside the bar.
        final int nowSize = (int) otherTextPaintList.get(0).measureText(otherTextPaintText.get(0));
        final int minPSize = (int) otherTextPaintList.get(1).measureText(otherTextPaintText.get(1));
        double compensateLeftNow = 0;
        // Negative when a centred label would start left of the bar; subtracting it below pins the
        // label to the bar start. For example, posts 0 and width 40 give -20, so x = 40 - 20 + 20
        // = 40.
        if(((posts * steps) - nowSize / 2) < 0){
           compensateLeftNow = (posts * steps) - nowSize / 2;
        }
        double compensateRightNow = 0;
        // Negative when the marker is less than a full label width from the bar end; adding it
        // shifts the label left. For example, posts 10, x = 40 + 320 - 20 - 40 = 300.
        if((widthForEmptyBox - (posts * steps) - nowSize) < 0){
            compensateRightNow = (widthForEmptyBox - (posts * steps) - nowSize);
        }

        double compensateLeftMinP = 0;
        // Same clamping for the minimum label, using its own width and minPosts.
        if(((minPosts * steps) - minPSize / 2) < 0){
            compensateLeftMinP = (minPosts* steps)-minPSize / 2;
        }
        double compensateRightMinP = 0;
        if((widthForEmptyBox - (minPosts * steps) - minPSize) < 0){
            compensateRightMinP = (widthForEmptyBox - (minPosts* steps)-minPSize);
        }

        //empty box
        canvas.drawRect(
                conLeftRight * 2, (float) (fullHeigth - heightForBox * 2),
                fullWidth - conLeftRight * 2, (float) (fullHeigth - heightForBox),
                this.boxPaintList.get(0));
        //filled box
        canvas.drawRect(
                conLeftRight * 2, (float) (fullHeigth - heightForBox * 2),
                (float) (conLeftRight * 2 + posts * steps), (float) (fullHeigth - heightForBox),
                this.boxPaintList.get(1));

        //now line
        canvas.drawLine(
                (float) (conLeftRight * 2 + posts * steps - this.lineCurrentPaint.getStrokeWidth()/2),
                (float) (fullHeigth - heightForBox * 2 - this.otherTextPaintList.get(0).getTextSize()),
                (float) (conLeftRight * 2 + posts * steps - this.lineCurrentPaint.getStrokeWidth()/2),
                (float) (fullHeigth - heightForBox),
                this.lineCurrentPaint);

        //min posts line
        canvas.drawLine(
                (float) (conLeftRight * 2 + minPosts * steps - this.lineMinPaint.getStrokeWidth()/2),
                (float) (fullHeigth - heightForBox * 2 - this.otherTextPaintList.get(0).getTextSize()/2),
                (float) (conLeftRight * 2 + minPosts * steps - this.lineMinPaint.getStrokeWidth()/2),
                (float) (fullHeigth - heightForBox),
                this.lineMinPaint);

        //now text
        canvas.drawText(this.otherTextPaintText.get(0),
                (float) (conLeftRight * 2 + posts * steps - nowSize / 2 - compensateLeftNow + compensateRightNow),
                (float) (heightForBox - this.otherTextPaintList.get(0).getTextSize() -this.otherTextPaintList.get(1).getTextSize() ),
                this.otherTextPaintList.get(0));

        //min posts text
        canvas.drawText(this.otherTextPaintText.get(1),
                (float) (conLeftRight * 2 + minPosts * steps - minPSize / 2 - compensateLeftMinP + compensateRightMinP),
                (float) (heightForBox - this.otherTextPaintList.get(1).getTextSize() ),
                this.otherTextPaintList.get(1));

        //zero text
        canvas.drawText("0",
                conLeftRight * 2,
                (float) (fullHeigth- heightForBox / 2),
                this.otherTextPaintList.get(2));

        //middle text
        canvas.drawText(String.valueOf(maxValue / 2),
                (float) (conLeftRight * 2 + widthForEmptyBox / 2 - this.otherTextPaintList.get(2).measureText(String.valueOf(maxValue / 2)) / 2),
                (float) (fullHeigth - heightForBox / 2 ),
                this.otherTextPaintList.get(3));

        //max text
        canvas.drawText(String.valueOf(maxValue),
                (float) (conLeftRight * 2 + widthForEmptyBox - this.otherTextPaintList.get(4).measureText(String.valueOf(maxValue))),
                (float) (fullHeigth - heightForBox / 2),
                this.otherTextPaintList.get(4));
    }

}
