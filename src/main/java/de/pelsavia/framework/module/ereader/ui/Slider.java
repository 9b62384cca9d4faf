/*
 * Tracks whether the slider is open and forwards each operation to a SliderLayoutHandler. create
 * must be called first, since it builds and starts the handler. Before that, showSlider,
 * hideSlider and reycleBitmaps only log the resulting exception. isShown reflects the last show or
 * hide request, not whether the handler succeeded.
 */
package de.pelsavia.framework.module.ereader.ui;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Ist der eigentliche Slider DAO.
 */
public class Slider extends BasicClass
{

  private EreaderFlipController ereaderFlipController = null;
  private SliderLayoutHandler creator = null;
  private boolean isShown = false;

  /**
   * Verhindert Instantiierung ohne parameter
   */
  private Slider()
  {

  }

  public Slider(EreaderFlipController ereaderFlipController)
  {
    this.ereaderFlipController = ereaderFlipController;
  }

  /**
   * Erstellt den Slider.
   */
  public void create()
  {
    creator = new SliderLayoutHandler(this.ereaderFlipController, this);
    creator.start();
  }

  /**
   * Oeffnet den Slider.
   */
  public void showSlider()
  {
    try {
      Logger.getLogger(Slider.class).debug("showSlider");
      // The flag is set before the handler call, so it reads true even when opening throws.
      isShown = true;
      creator.doOpeningOperations();
    } catch (Exception e) {
      getLogger().error(e);
      getLogger().error("Konnte den Slider nicht öffnen, lag es am creator-Objekt? creator -> " + creator);
    }
  }

  /**
   * Schliesst den Slider und zeigt die Blaetter-Buttons wieder an.
   */
  public void hideSlider()
  {
    try {
      Logger.getLogger(Slider.class).debug("hideSlider");
      isShown = false;
      creator.doClosingOperations();
      // Runs only after closing succeeds; if closing throws, the browse buttons are not shown
      // again.
      creator.showBrowseButtons();
    } catch (Exception e) {
      getLogger().error(e);
      getLogger().error("Konnte den Slider nicht schließen, lag es am creator-Objekt? creator -> " + creator);
    }
  }

  /**
   * Entfernt alle Slider-Items und deren Bitmap Vorschau.
   */
  public void reycleBitmaps()
  {
    try {
      Logger.getLogger(Slider.class).debug("reycleBitmaps");
      creator.reycle();
    } catch (Exception e) {
      getLogger().error(e);
      getLogger().error("Konnte nicht die Recycling-Aufgabe für den Slider machen, lag es am creator-Objekt? creator -> " + creator);
    }
  }

  public boolean isShown()
  {
    return isShown;
  }
}
