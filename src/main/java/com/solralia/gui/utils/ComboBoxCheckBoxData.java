package com.solralia.gui.utils;

/**
   The data class that holds the text and selected state of a check box
   entry shown in a combo box.
*/
public class ComboBoxCheckBoxData {
  /**
     The text of this combo box check box.
  */
  private String text;
  /**
     The selected state of this combo box check box.
  */
  private boolean selected;

  /**
     Constructor. Initializes {@link #text text} and {@link #selected selected}
     to their default states.
  */
  public ComboBoxCheckBoxData() {}

  /**
     Constructor. Initializes the {@link #text text} to textIn, the
     {@link #selected selected} is set to false.
  */
  public ComboBoxCheckBoxData(String textIn) {
    // The selected state keeps the field default of false.
    text = textIn;
  }

  /**
     Constructor. Initializes the {@link #text text} to textIn, and
     {@link #selected selected} is set to selectedIn.
  */
  public ComboBoxCheckBoxData(String textIn, boolean selectedIn) {
    text = textIn;
    selected = selectedIn;
  }

  /**
     Sets the {@link #text text} to val.
  */
  public void setText(String val) {
    // The value is stored as given, without copying or checks, so a null text is kept.
    text = val;
  }
  /**
     Gets {@link #text text}.
  */
  public String getText() {
    return text;
  }

  /**
     Sets the {@link #selected selected} state to val.
  */
  public void setSelected(boolean val) {
    selected = val;
  }
  /**
     Gets {@link #selected selected}.
  */
  public boolean isSelected() {
    return selected;
  }
}
