/*
 * Holds and colors the label TextViews of the slider thumbnails. While each wrapper is built,
 * configureTextViews and setRessortString fill its labels, and the getLP methods place them
 * relative to the thumbnail image id. Later, fillMapOfTextViews scans every gallery wrapper for
 * its TextView children and stores them under their 0-based position. Paging then calls
 * setAllTextviewsToInactive followed by setCertainTextviewsToActive. Both colors are parsed from
 * FcmsProperties strings. lastRessortName carries state across calls so that a repeated ressort is
 * printed only on its first thumbnail.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.device.Density;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextViews extends BasicClass{
	// speichert alle Textviews in der Reihenfolge wie sie im Horizontal-Layout auftauchen.
	// Als Key liegt die Position per Integer vor, als Value liegt ein ArrayList<TextView> vor.
	// Index 0 ist das erste Layout über die gesamte Breite, wobei alle TextViews innerhalb des Layouts in der ArrayList gespeichert sind.
	private Map<Integer, ArrayList<TextView>> textViewsInSlider = null;
	private int colorTextviewInactive = 0;
	private int colorTextviewActive = 0;
	/**
	 * Empty until the first setRessortString call; afterwards it holds the last ressort that was
	 * printed.
	 */
	private String lastRessortName = "";
	
	public TextViews(Context context){
		init(context);
	}
	
	private void init(Context context){
		this.textViewsInSlider = new HashMap<Integer, ArrayList<TextView>>();
		
		// Color.parseColor throws IllegalArgumentException for an unparseable string, so
		// construction fails on a bad property.
		colorTextviewActive = Color.parseColor(FcmsProperties.getInstance().getString("ereader.slider.ressortLabelColorActive"));
		colorTextviewInactive = Color.parseColor(FcmsProperties.getInstance().getString("ereader.slider.ressortLabelColor"));
	}

	protected void setAllTextviewsToInactive(){
		// Every stored entry is reset, whichever keys fillMapOfTextViews put.
		for (ArrayList<TextView> array : textViewsInSlider.values()){
			for (TextView textView : array){
				textView.setTextColor(colorTextviewInactive);
			}
		}		
	}
	
	protected void setCertainTextviewsToActive(int pageNumber){
		// Converts the 1-based page to the map key, so page 3 uses key 2.
		int number = pageNumber -1;
		ArrayList<TextView> array = textViewsInSlider.get(number);
		
		for (TextView textView : array){
			textView.setTextColor(colorTextviewActive);
		}
	}
	
	protected void putEntryToMap(int i, ArrayList<TextView> array){
		textViewsInSlider.put(i, array);
	}
	
	protected void configureTextViews(TextView pNumber, TextView pNumberPanorama, TextView ressortName, int showingNumber, boolean isPanorama){
		if (pNumber == null || pNumberPanorama == null || ressortName == null){
			getLogger().error("konnte die Farbe der Textviews nicht einstellen");
		}else{
			if (isPanorama){
			    // A panorama shows two numbers: with a showingNumber of 5 the left label reads 4
			    // and the right label reads 5.
			    pNumber.setText(String.valueOf(showingNumber-1));
			    pNumber.setTextColor(colorTextviewInactive);
			    pNumberPanorama.setText(String.valueOf(showingNumber));
			    pNumberPanorama.setTextColor(colorTextviewInactive);
			}else{
				pNumber.setText(String.valueOf(showingNumber));
				pNumber.setTextColor(colorTextviewInactive);
			}
			
			// Every label starts inactive; only the highlighting later turns some active.
			ressortName.setTextColor(colorTextviewInactive);
		}
	}
	
	protected void fillMapOfTextViews(int numberOfThumbnails, Scroller scroller){
        // A null wrapper gets no map entry, so that position is never recolored.
        for (int i = 0; i < numberOfThumbnails; i++){
            RelativeLayout wrapperOfThumbnail = scroller.getChildOfGallery(i);
            
            if (wrapperOfThumbnail == null){
            	getLogger().error("der Wrapper für das Thumbnail " + i + " war null");
            }else{	            
	            ArrayList<TextView> array = new ArrayList<TextView>(); 
	            // Only TextView children are kept, in child order. getChildAt returns null past
	            // the last index, and null fails instanceof.
	            for (int y = 0; y <= wrapperOfThumbnail.getChildCount(); y++){
	            	if (wrapperOfThumbnail.getChildAt(y) instanceof TextView){
	            		array.add((TextView) wrapperOfThumbnail.getChildAt(y));
	            	}
	            }
	            this.putEntryToMap(i, array);
            }
        }
	}
	
	protected void setRessortString(String ressortString, TextView ressortName){
		try{
			ArrayList<String> analyzedRessortString = null;
			// The first call always prints. After that, an equal ressort clears the label and
			// leaves analyzedRessortString null, so nothing more is set. For "Politik", "Politik",
			// "Sport", the second label stays empty.
			if ("".equals(lastRessortName)){
				lastRessortName =  ressortString;
				analyzedRessortString = StringUtilities.analyzeRessortString(ressortString);
			}else{
				if (ressortString.equals(lastRessortName)){
					//doppeltes Anzeigen des Ressorts vermeiden
					ressortName.setText("");
				}else{
					lastRessortName =  ressortString;
					analyzedRessortString = StringUtilities.analyzeRessortString(ressortString);
				}		
			}
			
			if (analyzedRessortString != null){
				String finalString = "";
	
				// Several parts are joined with line breaks, so ["A", "B"] becomes "A\nB". An
				// empty list throws at get(0), which is caught and logged.
				if (analyzedRessortString.size() > 1){
					for (String item : analyzedRessortString){
						if (finalString.isEmpty()){
							finalString = item;
						}else{
							finalString = finalString + "\n" + item;
						}
					}
				}else{
					finalString = analyzedRessortString.get(0);
				}
				
				ressortName.setText(finalString);
			}
		}catch(Exception e){
			getLogger().error(e);
		}
	}
	
	protected RelativeLayout.LayoutParams getLPForRessortName(TextView ressortName, boolean isPanorama, int id){
	    RelativeLayout.LayoutParams ressortNameLp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
	    //Die Rules für die TextViews im Slider werden nur bis Android 4.4 (API 19) angewendet
	    if (new BuildInfo().getAndroidVersion() <= 19){
	    	ressortNameLp.addRule(RelativeLayout.ABOVE, id);//über dem Thumbnail
	    	ressortNameLp.addRule(RelativeLayout.ALIGN_LEFT, id); //linksbündig zum Thumbnail setzen
	    }
		
        //bei Panoramaseiten Abstand nach links hinzufügen, damit der Text nicht auf dem Thumbnail steht, sondern neben dem Thumbnail steht
        if (isPanorama == true){
		    // This panorama left margin is the only one kept by the bottom-margin call below,
		    // which resets top and right to 0.
		    int padding = (int)ressortName.getContext().getResources().getDimension(R.dimen.paddingLayout);
    		ressortNameLp.setMargins(padding, 0, 0, 0);
        }
        
        //Margin unten setzen
        int margin = Density.getInstance().getPixelAsIntBasedOnDensity(80.0);
	    ressortNameLp.setMargins(ressortNameLp.leftMargin, 0, 0, margin);
	    
	    //Mindesthöhe setzen, damit wirklich der Abstand unter dem Text bleibt
	    ressortName.setMinHeight((int) ressortName.getContext().getResources().getDimension(R.dimen.minHeightTextViewInSlider));
	    
	    // INVISIBLE hides the text but keeps its space and minimum height in the layout.
	    if (FcmsProperties.getInstance().getBool("ereader.slider.ressortLabel") == false){
	    	ressortName.setVisibility(View.INVISIBLE);
	    }
	    
		return ressortNameLp;
	}
	
	/**
	 * The panorama number sits below the image, aligned to its right edge.
	 */
	protected RelativeLayout.LayoutParams getLPForPanoramaPageNumber(int id){
		RelativeLayout.LayoutParams pNumberPanoramaLp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	pNumberPanoramaLp.addRule(RelativeLayout.BELOW, id);//unter dem Thumbnail
    	pNumberPanoramaLp.addRule(RelativeLayout.ALIGN_RIGHT, id); //rechtsbündig zum Thumbnail setzen
		return pNumberPanoramaLp;
	}
	
	/**
	 * The main page number sits below the image, aligned to its left edge.
	 */
	protected RelativeLayout.LayoutParams getLPForPageNumber(int id){
		RelativeLayout.LayoutParams pNumberLp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	pNumberLp.addRule(RelativeLayout.BELOW, id);//unter dem Thumbnail
    	pNumberLp.addRule(RelativeLayout.ALIGN_LEFT, id); //linksbündig zum Thumbnail setzen
		return pNumberLp;
	}

}
