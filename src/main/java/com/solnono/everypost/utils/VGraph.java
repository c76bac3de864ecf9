/*
 * Custom view that draws a bar chart: gray guide lines, right-aligned y labels, centered x labels
 * and one filled rectangle per bar. Callers fill parallel lists through initializeVGraph or
 * initializeVBars plus the label and color setters. onDraw turns those lists into pixels each time
 * the view is drawn, splitting the height into seven equal bands. Sizes given in dp are multiplied
 * by the display density kept in scalefactor.
 */
package com.solnono.everypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class VGraph extends View {

	/**
	 * One paint per bar; the size of this list is the bar count that onDraw uses for the slot
	 * width and the number of rectangles.
	 */
	ArrayList<Paint> boxPaintList;

	/**
	 * Paint and text lists are parallel: entry i of each describes the same label, so they must
	 * stay the same length.
	 */
	ArrayList<Paint> yTextPaintList;
	ArrayList<String> yTextPaintText;

	ArrayList<Paint> xTextPaintList;
	ArrayList<String> xTextPaintText;

	/**
	 * Bar values, index-aligned with boxPaintList; each is divided by maximumPostCountForADay to
	 * get the bar's height fraction.
	 */
	ArrayList<Integer> pointList;

	Paint linePaint;

	int maximumPostCountForADay;

	/**
	 * Display density, used to turn dp into pixels; e.g. 10 dp at density 3 is 30 px.
	 */
	float scalefactor;

	public VGraph(Context context) {
		super(context);
		initialize();
	}

	public VGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		scalefactor = getResources().getDisplayMetrics().density;

		boxPaintList = new ArrayList<Paint>();
		yTextPaintList = new ArrayList<Paint>();
		yTextPaintText = new ArrayList<String>();
		xTextPaintList = new ArrayList<Paint>();
		xTextPaintText = new ArrayList<String>();
		pointList = new ArrayList<Integer>();

		linePaint = new Paint();
		linePaint.setStrokeWidth(1 * scalefactor);
		linePaint.setColor(0xffbfbfbf);
	}

	/**
	 * Builds six daily slots, from five days ago up to today. Each slot gets a "MM/DD" x label, a
	 * y label from "5" down to "0" (y labels are drawn from the top down), a value of 0 and a
	 * scale maximum of 5.
	 */
	public void initializeVGraph() {
		// Starting from empty lists keeps a second call from appending six more slots.
		clearGraph();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.add(Calendar.DATE, -5);

		String xText = "";
		String yText = "";
		Paint xTextP;
		Paint yTextP;

		// One entry per day, from five days ago up to today
		for (int i = 0; i <= 5; i++) {
			// The first pass keeps the start date, so the six slots cover five days ago through
			// today.
			if (i > 0)
				cal.add(Calendar.DATE, 1);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);
			// Zero-pads to two digits, e.g. month 3 becomes "03" while 12 stays "12".
			String month_str = month < 10 ? "0" + month : "" + month;
			String day_str = day < 10 ? "0" + day : "" + day;

			yTextP = new Paint();
			yTextP.setColor(0xff000000);
			yTextP.setTextSize(10 * scalefactor);

			xTextP = new Paint();
			xTextP.setColor(0xff000000);
			xTextP.setTextSize(10 * scalefactor);

			yText = String.valueOf(5 - i);
			xText = month_str + "/" + day_str;

			yTextPaintList.add(yTextP);
			yTextPaintText.add(yText);

			xTextPaintList.add(xTextP);
			xTextPaintText.add(xText);

			pointList.add(0);
			boxPaintList.add(new Paint());
		}

		maximumPostCountForADay = 5;
	}

	/**
	 * Sets up barCount unlabeled bars at value 0 with default paints; a count of zero or less
	 * leaves the graph empty.
	 */
	public void initializeVBars(int barCount) {
		clearGraph();
		for (int i = 0; i < barCount; i++) {
			boxPaintList.add(new Paint());
			pointList.add(0);
		}
	}

	public void setBarColor(int color) {
		for (int i = 0; i < boxPaintList.size(); i++)
			boxPaintList.get(i).setColor(color);
	}

	/**
	 * Only indexes below the bar count are accepted; the return value tells whether the color was
	 * applied.
	 */
	public boolean setBarColor(int index, int color) {
		boolean isIndexCorrect = false;
		if (index < boxPaintList.size()) {
			boxPaintList.get(index).setColor(color);
			isIndexCorrect = true;
		}
		return isIndexCorrect;
	}

	public boolean setBarCurrentValue(int index, int value) {
		boolean isIndexCorrect = false;
		if (index < pointList.size()) {
			pointList.set(index, value);
			isIndexCorrect = true;
		}
		return isIndexCorrect;
	}

	public void setMaximumPostCountForADay(int value) {
		// Values below 5 are raised to 5, so 3 becomes 5 and 12 stays 12, which keeps the
		// bar-height divisor at 5 or more.
		if (value < 5)
			maximumPostCountForADay = 5;
		else
			maximumPostCountForADay = value;
	}

	/**
	 * Appends without clearing, one paint per label, with the size given in dp.
	 */
	public void initializeXTexts(String[] arr, int size, int color) {
		for (int i = 0; i < arr.length; i++) {
			Paint textP = new Paint();
			textP.setTextSize(size * scalefactor);
			textP.setColor(color);
			xTextPaintList.add(textP);
			xTextPaintText.add(arr[i]);
		}
	}

	public void initializeYTexts(String[] arr, int size, int color) {
		// Walks the array backward because y labels are drawn from the top down: {"0","1","2"} is
		// stored as "2","1","0", so the last element lands at the top.
		for (int i = arr.length; i > 0; i--) {
			Paint textP = new Paint();
			textP.setTextSize(size * scalefactor);
			textP.setColor(color);
			yTextPaintList.add(textP);
			yTextPaintText.add(arr[i - 1]);
		}
	}

	/**
	 * Replaces the lists with new empty ones; maximumPostCountForADay and scalefactor keep their
	 * values and nothing is redrawn here.
	 */
	public void clearGraph() {
		xTextPaintList = new ArrayList<Paint>();
		xTextPaintText = new ArrayList<String>();

		yTextPaintList = new ArrayList<Paint>();
		yTextPaintText = new ArrayList<String>();

		boxPaintList = new ArrayList<Paint>();
		pointList = new ArrayList<Integer>();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int fullWidth = getWidth();
		int fullHeight = getHeight();

		// Outer Padding. Do not change.
		int outerPadding = (int) (10 * scalefactor);

		// Space between Y Texts and Lines. Do not change
		int yTextsToLinePadding = (int) (5 * scalefactor);

		int i;
		int longestPixelLengthOfYTexts = 0;
		// Guide lines sit one to six bands from the top, leaving the top band empty and the bottom
		// band for the x labels.
		double lineHeightSpacing = fullHeight / 7.0;

		// The widest y label sets the edge every label is right-aligned against.
		for (i = 0; i < yTextPaintList.size(); i++)
			if ((int) yTextPaintList.get(i).measureText(yTextPaintText.get(i)) > longestPixelLengthOfYTexts)
				longestPixelLengthOfYTexts = (int) yTextPaintList.get(i)
						.measureText(yTextPaintText.get(i));

		// Draw Y-Axis value text
		for (i = 0; i < yTextPaintList.size(); i++) {
			// Label i sits on guide line i+1 from the top; shifting x by the gap between the
			// widest label's width and this one's right-aligns it.
			canvas.drawText(
					yTextPaintText.get(i),
					outerPadding
							+ (longestPixelLengthOfYTexts - yTextPaintList.get(
									i).measureText(yTextPaintText.get(i))),
					(float) ((i + 1) * lineHeightSpacing
							+ (int) linePaint.getStrokeWidth() + linePaint
							.getTextSize() / 2f), yTextPaintList.get(i));
		}

		// Plot width is what remains after both outer paddings, the label gap and the widest y
		// label; e.g. at density 3 on a 1080 px view with a 20 px widest label, 1080 - 60 - 15 -
		// 20 = 985.
		double widthOfXAxis = fullWidth - outerPadding * 2 - yTextsToLinePadding
				- longestPixelLengthOfYTexts;
		int startingXPointOfBar = outerPadding + yTextsToLinePadding
				+ longestPixelLengthOfYTexts;
		int endingXPointOfBar = fullWidth - outerPadding;
		double xWidthSpacing = 10;

		// Each bar gets an equal slot; with no bars the default of 10 is kept. Six bars over 985
		// px give about 164.2 px each.
		if (boxPaintList.size() > 0)
			xWidthSpacing = widthOfXAxis / boxPaintList.size();

		// Drop the oldest bars until each one gets at least a pixel
		while(xWidthSpacing < 1){			
			// Removal is permanent: the dropped entries are gone from the lists for later draws
			// and setter calls.
			xTextPaintList.remove(0);
			xTextPaintText.remove(0);
			boxPaintList.remove(0);
			pointList.remove(0);
			xWidthSpacing = widthOfXAxis / boxPaintList.size();
		}

		// Bars are inset by a tenth of the slot on each side, about 16.4 px of a 164.2 px slot;
		// below 1.2 px there is no inset, so thin slots still show a bar.
		double barWidthSpacing = xWidthSpacing >= 1.2 ? xWidthSpacing / 10.0f
				: 0;

		// Each x label is centered under its slot, with its baseline one text size plus 10 dp
		// above the bottom.
		for (i = 0; i < xTextPaintList.size(); i++) {
			canvas.drawText(
					xTextPaintText.get(i),
					(float) (startingXPointOfBar
							+ (i * xWidthSpacing + (xWidthSpacing / 2.0))
							- xTextPaintList.get(i).measureText(
									xTextPaintText.get(i)) / 2.0f),
					fullHeight - xTextPaintList.get(i).getTextSize() - 10
							* scalefactor, xTextPaintList.get(i));
		}

		// Draw Y-Axis background lines
		for (i = 0; i < 6; i++) {
			canvas.drawLine(startingXPointOfBar, (float) (fullHeight - (i + 1)
					* lineHeightSpacing), endingXPointOfBar,
					(float) (fullHeight - (i + 1) * lineHeightSpacing),
					linePaint);
		}

		// Bar height scales over fullHeight minus two bands, so a full bar runs from the bottom
		// guide line up to the top one.
		double totalTopMargin = 2 * lineHeightSpacing;

		// Draw Colored Rectangles
		for (i = 0; i < boxPaintList.size(); i++) {
			// Fraction of the maximum: with a 700 px height (100 px bands), value 3 of 5 gives
			// ceil(0.6 * 500) = 300 px, so the bar top lands on the "3" line at y = 300. Values
			// above the maximum rise past the top line.
			float olcum = (float) (pointList.get(i))
					/ (float) (maximumPostCountForADay);
			canvas.drawRect((float) (startingXPointOfBar + i * xWidthSpacing
							+ barWidthSpacing),
					(float) (fullHeight - lineHeightSpacing - (int) (Math.ceil(olcum
							* (fullHeight - totalTopMargin)))),
					(float) (startingXPointOfBar + (i + 1) * xWidthSpacing
							- barWidthSpacing),
					(float) (fullHeight - lineHeightSpacing), boxPaintList
							.get(i));
		}
	}
	
}
