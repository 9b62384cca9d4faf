/*
 * Builds and drives a horizontal strip of page thumbnails for the e-reader. start() resolves the
 * current epaper's thumbnail directory and turns each sorted file into a wrapper RelativeLayout
 * holding an ImageView and page and ressort TextViews, then adds it to the Scroller. A toggle
 * button switches the Slider between shown and hidden, and doOpeningOperations and
 * doClosingOperations move that button, swap its arrow and label, and show or hide the Scroller.
 * On opening, the current page's thumbnail is highlighted and scrolled into view. start() must run
 * before any open, close or recycle call, because initLayout creates scroller and textViews.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Density;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.util.Random;

public class SliderLayoutHandler extends BasicClass{
	private EreaderFlipController eReaderFlipController = null;
	private Slider slider = null;
	private Scroller scroller = null;
	private TextViews textViews = null;
	private RelativeLayout toogleButton = null;
	/**
	 * Background for the highlighted thumbnail, read from resources in initLayout.
	 */
	private int colorBackgroundActive = 0;
	/**
	 * Inactive background color, also read in initLayout.
	 */
	private int colorBackgroundInactive = 0;
	/**
	 * Stays true until the first highlighting, which collects the label TextViews of every
	 * thumbnail already added to the gallery.
	 */
	private boolean initialLoad = true;
	private UiHelperClass uiHelperClass = new UiHelperClass();
	
	/**
	 * Blocks creation without a controller and a slider.
	 */
	private SliderLayoutHandler(){		
	}
	/**
	 * The slider may be null; toggle clicks then only log an error.
	 */
	public SliderLayoutHandler(EreaderFlipController ereaderFlipController, Slider pianoLayer){
		this.eReaderFlipController = ereaderFlipController;
		this.slider = pianoLayer;
	}
	
	/**
	 * initLayout must come first, since addThumbsToLayout uses scroller and textViews; a null
	 * content list only shows a toast and leaves the gallery empty.
	 */
	public void start(){
		initLayout();
		
		File[] content = getSliderContent();
		if (content == null){
			SystemInterface.showToast(eReaderFlipController.getContext(), "Fehler bei Erstellung des Klaviers", Toast.LENGTH_LONG);
		}else{
			addThumbsToLayout(content);		
		}		
	}
	
	private void initLayout(){
		final HorizontalScrollView scrollView = (HorizontalScrollView)(eReaderFlipController.findViewById(R.id.scroller));
		final LinearLayout sliderGallery = (LinearLayout)eReaderFlipController.findViewById(R.id.slider_gallery);
		final LinearLayout sliderBackgroundLayer = (LinearLayout)eReaderFlipController.findViewById(R.id.slider_background_layer);
		
		// The Scroller wraps the scroll view, with the gallery as the layout that receives
		// thumbnails and a separate background layer.
		this.scroller = new Scroller(scrollView);
		scroller.setEmbeddedLayout(sliderGallery);
		scroller.setBackgroundLayout(sliderBackgroundLayer);

		this.textViews = new TextViews(eReaderFlipController.getContext());	
		
		this.toogleButton = (RelativeLayout) eReaderFlipController.findViewById(R.id.closeButton);
		this.colorBackgroundActive = uiHelperClass.getColor(eReaderFlipController.getContext(), R.color.slider_background_aktiv);
		this.colorBackgroundInactive = uiHelperClass.getColor(eReaderFlipController.getContext(), R.color.slider_background);
		
		// The gallery height is forced to the smartphone slider dimension; if that fails, only a
		// panic log is written and the XML size stays.
		try {
			new UiHelperClass().setWidthAndHeight(sliderGallery, LinearLayout.LayoutParams.MATCH_PARENT, (int)eReaderFlipController.getContext().getResources().getDimension(R.dimen.slider_height_smartphone));
		} catch (Exception e) {
			getLogger().panic("Fehler Klaviererstellung - Anpassung an Smartphones ist fehlgeschlagen.");
		}
		setOnClickListenerForToogleButton();
		// The strip starts closed, so the button starts at the bottom edge with the open label.
		setLayoutForToogleButton(false);
	}
		
	private void setOnClickListenerForToogleButton(){
		toogleButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				try {
					if (slider == null){
						getLogger().error("Klavier war nicht initialisert, daher wird es nicht geöffnet");
					}else{
						// Opening only calls showSlider; closing also restores the browse buttons
						// and re-enables the controller's interactive layer.
						if (!slider.isShown()){
							slider.showSlider();
						}else{
							slider.hideSlider();
							showBrowseButtons();
							eReaderFlipController.enableInteractiveLayer();
						}
					}
				} catch (Exception e) {
					getLogger().error(e);
				}
			}			
		});
	}

	private void setLayoutForToogleButton(boolean sliderIsOpen){
		// The button stays hidden while its params, icon and label change, and is shown again at
		// the end.
		toogleButton.setVisibility(View.GONE);
	    // Fresh params on every call keep the BOTTOM and ABOVE rules of the previous state from
	    // piling up.
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    if (!sliderIsOpen){
	    	//der Slider ist zu, der Klavierbutton sitzt am unteren Rand
	    	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    }else{
	    	//der Slider ist auf, der Button muss direkt über dem Slider sein
	    	lp.addRule(RelativeLayout.ABOVE, R.id.scroller);
	    }
	    
		setImageViewSrc(sliderIsOpen);
		setTextContent(sliderIsOpen);		
		
	    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    
	    //setze den Margin, wobei sich nur die Margin rechts geändert hat
	    int marginRight = (int)toogleButton.getContext().getResources().getDimension(R.dimen.slider_closeButton_marginRight);
	    // Only the right margin is non-zero.
	    lp.setMargins(0, 0, marginRight, 0);
	    
	    //setze die Hintergrundfarbe
	    int backgroundColor = uiHelperClass.getColor(toogleButton.getContext(), R.color.slider_closebutton_background);
	    toogleButton.setBackgroundColor(backgroundColor);
	    toogleButton.setClickable(true);
	    
	    //setze die LayoutParameter und zeige den Knopf wieder an
	    toogleButton.setLayoutParams(lp);
	    toogleButton.setVisibility(View.VISIBLE);	    
	}
	
	/**
	 * Returns null when the thumbnail path is null or empty, when the file list is null, or when
	 * any exception occurs; each case is logged and start then shows the toast.
	 */
	private File[] getSliderContent(){
		File[] sortedThumbFileList = null;
		
		try{
			//hole den Pfad zu den Thumbnails des aktuelle Ausgabe
			EpaperDirFactory tempEpaperDirFactory = new EpaperDirFactory();
			String pathToThumbs = tempEpaperDirFactory.getEpaperThumbnailDir(eReaderFlipController.getEcontroller().getEpaper().getId());
			
			if(pathToThumbs == null || pathToThumbs.isEmpty()){
				getLogger().error("Fehler Klaviererstellung - myPathToThumbs");			
			}else{
				//hole die aufsteigend sortierten Bilder
				sortedThumbFileList = FileSystemHelper.getInstance().getSortedThumbFileList(pathToThumbs);
				
				if (sortedThumbFileList == null){
					getLogger().error("Fehler Klaviererstellung - sortedFiles");
				}
			}
		} catch (Exception e) {
			getLogger().error("Fehler Klaviererstellung - ePaperPreparation.");
		}
		
		return sortedThumbFileList;
	}
	
	private void addThumbsToLayout(File[] sortedFiles){
		// Page numbers are 1-based, so file index 0 becomes page 1. A null wrapper is skipped, so
		// gallery child i matches page i + 1 only when every wrapper is built.
		for (int i = 0; i < sortedFiles.length; i++){
			RelativeLayout layoutToAdd = integrateThumbnail(sortedFiles[i].getAbsolutePath(), i+1);
			
			if (layoutToAdd == null){
				getLogger().error("Fehler Klaviererstellung - ein Layout konnte nicht geadded werden.");
			}else{
				//füge das paar (layout, bild) in das Horizontal ScrollView ein.
				scroller.addView(layoutToAdd);				
			}
		}
	}
	
	/**
	 * Returns null only for a null or empty path; otherwise returns the wrapper with its labels
	 * and image.
	 */
	private RelativeLayout integrateThumbnail(String path, final int pageNumber){
        RelativeLayout wrapperLayout = null;
	    
	    if (path == null || path.isEmpty()){
	    	getLogger().error("Fehler Klaviererstellung - kein Pfad zum Thumbnail vorhanden");	    	
	    }else{
		    final Context c = eReaderFlipController.getContext();
		    // Panorama pages get two page-number labels instead of one.
		    final boolean isPanorama = eReaderFlipController.panoramaCheck(pageNumber);
		    final int showingNumber = eReaderFlipController.getEcontroller().getEpaper().getEpaperData().getEpaperPage(pageNumber);
		    //liest das Bild vom Speicher
		    final Bitmap thumbNail = new BitmapUtils().getBitmapFromDisk(path);
		    
		    // Each side is scaled by the density thumbnail factor; getScaledValue gives 0 for a
		    // non-positive side.
		    final int width = getScaledValue(thumbNail.getWidth());
		    final int height = getScaledValue(thumbNail.getHeight());
		    
		    // The wrapper's margins depend on whether this is page 1.
		    wrapperLayout = getThumbnailWrapper(c, pageNumber);
		    ImageView myImageView = getImageView(c, thumbNail, width, height, pageNumber);
		                
		    //erzeuge alle Textfelder
		    TextView pNumber = new TextView(c);
		    TextView pNumberPanorama = new TextView(c);
		    TextView ressortName = new TextView(c);
		    
		    //vergebe Textcontent und Farben
		    textViews.configureTextViews(pNumber, pNumberPanorama, ressortName, showingNumber, isPanorama);
		    
		    //setze den Inhalt für das zu seitzenden Ressort-String
		    final String ressortString = eReaderFlipController.getEcontroller().getEpaper().getEpaperData().getRessortTitle().get(pageNumber);
		    // setRessortString blanks a ressort equal to the previous thumbnail's, so thumbnails
		    // must be built in page order.
		    textViews.setRessortString(ressortString, ressortName);

		    //die Abstände der TextViews bestimmen
		    ressortName.setLayoutParams(textViews.getLPForRessortName(ressortName, isPanorama, myImageView.getId()));
		    pNumber.setLayoutParams(textViews.getLPForPageNumber(myImageView.getId()));
		    pNumberPanorama.setLayoutParams(textViews.getLPForPanoramaPageNumber(myImageView.getId()));
		    
		    // Children are added labels first, so fillMapOfTextViews finds ressort, page number
		    // and then panorama number.
		    wrapperLayout.addView(ressortName);
		    if (isPanorama){
		    	wrapperLayout.addView(pNumber);
		    	wrapperLayout.addView(pNumberPanorama);
		    }else{
		    	wrapperLayout.addView(pNumber);		    	
		    }
		    wrapperLayout.addView(myImageView);	    	
		}
		
		return wrapperLayout;
	}
	
	private void setTextContent(boolean sliderIsOpen){
		TextView myTextView = (TextView) toogleButton.findViewById(R.id.closeButton_text);
		// The label is cleared before the resource text is set.
		myTextView.setText("");
		if (!sliderIsOpen){
			myTextView.setText(R.string.epaper_slider_closeButton_open);			
		}else{
			myTextView.setText(R.string.epaper_slider_closeButton_close);
		}
	}
	
	private void setImageViewSrc(boolean sliderIsOpen){
		ImageView myImageView = (ImageView) toogleButton.findViewById(R.id.closeButton_image);
		if (!sliderIsOpen){
			myImageView.setImageResource(R.drawable.ic_slider_arrow_up);
		}else{
			myImageView.setImageResource(R.drawable.ic_slider_arrow_down);
		}
	}
	
	/**
	 * The current page is treated as 1-based; the highlight runs before the scroller is shown.
	 */
	protected void doOpeningOperations(){
		int pageNumber = eReaderFlipController.getEcontroller().getMcurrent();
		setHightlighting(pageNumber);
		setLayoutForToogleButton(true);
		scroller.show();		
	}
	
	protected void doClosingOperations(){
		setLayoutForToogleButton(false);
		scroller.hide();
	}
	
	/**
	 * Recycling is left entirely to the Scroller.
	 */
	protected void reycle(){
		scroller.recycle();
	}
	    
    /**
     * Setzt die Hintergrundfarbe des aktuell angezeigten Thumbnails. Setzt für alle anderen Elemente den inaktiven Hintergrund.
     * @param layout
     * @param numberOfThumbnails
     */
    private void setBackGroundColor(RelativeLayout layout, int numberOfThumbnails){
    	// Every wrapper gets the inactive border drawable at alpha 0, which replaces the color set
    	// just before; only the passed layout then gets the active color. With 3 thumbnails and
    	// page 2, children 0 to 2 are reset and child 1 turns active.
    	for (int i = 0; i < numberOfThumbnails; i++){
            RelativeLayout wrapperOfThumbnail = scroller.getChildOfGallery(i);
            
            wrapperOfThumbnail.setBackgroundColor(colorBackgroundInactive);
            wrapperOfThumbnail.setBackgroundResource(R.drawable.epaper_inactive_thumb_border);
            //setzt den Alpha-Wert auf 0
            wrapperOfThumbnail.getBackground().setAlpha(0);	            
    	}

    	layout.setBackgroundColor(colorBackgroundActive);
    }
	
    private void setHightlighting(int pageNumber){
    	// Any exception, such as a missing gallery child, is logged, and the highlight may stay
    	// partial.
    	try{    		
    		int numberOfThumbnails = scroller.getChildNumberOfGallery();
    		
            // The label map is built once, so thumbnails added after the first opening are never
            // recolored.
            if (initialLoad == true){
            	textViews.fillMapOfTextViews(numberOfThumbnails, scroller);
            	initialLoad = false;
            }

            //Setze alle TextViews auf inaktiv
            textViews.setAllTextviewsToInactive();
            //setze gezielt bestimmte TextViews auf aktiv
            textViews.setCertainTextviewsToActive(pageNumber);
            
            //den innere Layout des jeweiligen Thumbnails, welches angezeigt wird
            RelativeLayout myInnerRelativeLayout = (RelativeLayout)(scroller.getChildOfGallery(pageNumber - 1));
	        
	        //einstellen der Scrollposition
	        scroller.adjustScroller(myInnerRelativeLayout);
	     
	        // The active wrapper is gallery child pageNumber - 1: page 5 is child 4.
	        setBackGroundColor(myInnerRelativeLayout, numberOfThumbnails);  
    	}catch(Exception e){
    		getLogger().error(e);
    	}
    }
    
    
    /**
     * Page 1 gets 30 dp on both sides and every other page only on the right. The result is a 30
     * dp gap between thumbnails and at both ends of the strip.
     */
    private RelativeLayout getThumbnailWrapper(Context context, int pageNumber){
    	RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        int margin = Density.getInstance().getPixelAsIntBasedOnDensity(30.0);
        
        if (pageNumber == 1){
        	lp.setMargins(margin, 0, margin, 0);
        }else{
        	lp.setMargins(0, 0, margin, 0);
        }
		
		layout.setLayoutParams(lp);
		
		return layout;
    }

    /**
     * Non-positive input is logged and yields 0. Otherwise, with a factor of 0.5, a side of 201 px
     * becomes 100, because the cast truncates.
     */
    private int getScaledValue(int baseValue){
	    int thumbValue = 0;
	    
	    if (baseValue <= 0){
	    	getLogger().error("Input-Value war 0 oder kleiner, gebe 0 zurück");	    	
	    }else{
		    //hole den Skalierungsfaktor und skaliere die Seitenlänge entsprechend ab
			thumbValue = (int)(baseValue * Density.getInstance().getScaleFactorForThumbnail());
		}
	    
	    return thumbValue;	    
	}

    private ImageView getImageView(Context context, Bitmap bitmap, int width, int height, final int pageNumber){
       	//erzeuge ein ImageView für die Anzeige des Thumbnails
        ImageView thumbnail = new ImageView(context);        	            	            
	    //erzeuge ein Objekt mit den Layout-Angaben des Thumbnails    
	    RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
	    
	    //zentriere horizontal
	    lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    
	    //setze den Margin
	    //Reihenfolge: links, oben, rechts, unten
	    int marginTop = Density.getInstance().getPixelAsIntBasedOnDensity(40.0);
	    // Density converts the 40, 5 and 3 dp margins to pixels.
	    int marginBottom = Density.getInstance().getPixelAsIntBasedOnDensity(5.0);
	    int marginLeftRight = Density.getInstance().getPixelAsIntBasedOnDensity(3.0);	    
	    lParams.setMargins(marginLeftRight, marginTop, marginLeftRight, marginBottom);
	    
	    //setze ne aktuelle Layoutparameter für das Thumbnail
	    Random rand = new Random();
	    // The TextViews' ABOVE, BELOW and ALIGN rules reference this id within the same wrapper.
	    int randomID = rand.nextInt();
	    thumbnail.setId(randomID);
	    thumbnail.setLayoutParams(lParams);
	    
	    //setze die Skalierung des Bildes
	    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    
	    //setze das Bitmap als Anzeigebild
	    thumbnail.setImageBitmap(bitmap);

	    //setze den Standard-Hintergrund
	    thumbnail.setBackgroundResource(R.drawable.epaper_slider_border_thumb);
	    
	    // The listener captures pageNumber, so each thumbnail jumps to its own page.
	    setOnClickListener(thumbnail, pageNumber);
	    
	    return thumbnail;
	}

	private void setOnClickListener(ImageView thumbnail, final int pageNumber){
        if (thumbnail == null){            		
        	getLogger().error("Konnte für Thumbnail " + pageNumber + " nicht setzen");
        }else{
        	thumbnail.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Moves from the controller's current page to the clicked one, then hides the
					// strip and shows the browse buttons.
					eReaderFlipController.moveToThisPage(eReaderFlipController.getEcontroller().getMcurrent(), pageNumber);												
					slider.hideSlider();
					showBrowseButtons();
				}
			});
        }
	}
	
	/**
	 * Forwards to the controller so the toggle and thumbnail clicks share one path.
	 */
	protected void showBrowseButtons(){
	        eReaderFlipController.showBrowseButtons();
	}
	
}
