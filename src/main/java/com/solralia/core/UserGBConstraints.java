/*
 * Wraps GridBagConstraints with chainable setters that each return the same object, so one
 * instance can be configured, used to add a component, changed and used again. The constructor
 * keeps the container, and sets fill BOTH and weight 1.0, only when the container's layout is a
 * GridBagLayout. add registers the current constraints for a component and adds the component to
 * that container. reset restores fill and weight to those values, and also sets position to
 * RELATIVE, span to 1, padding and insets to zero, and the anchor to CENTER.
 */
package com.solralia.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class UserGBConstraints extends GridBagConstraints implements Cloneable
{
  /**
   * Lists the sides that setInsets(int, Side...) can set.
   */
  public static enum Side
  {
    TOP,
    LEFT,
    BOTTOM,
    RIGHT
  }

  /**
   * Target of add. It stays null when the constructor's container does not use GridBagLayout.
   */
  private Container container = null;

  /**
   * With any other layout, the fill and weights keep the GridBagConstraints defaults.
   */
  public UserGBConstraints(Container containerIn)
  {
    super();

    if (GridBagLayout.class.isInstance(containerIn.getLayout()))
    {
      container = containerIn;
      bothFilled();
      setWeight(1.0);
    }
  }

  public UserGBConstraints setPos(int xPosIn, int yPosIn)
  {
    gridx = xPosIn;
    gridy = yPosIn;
    return this;
  }

  /**
   * resetPos uses this overload with RELATIVE, which places the next component right after the
   * previously added one.
   */
  public UserGBConstraints setPos(int posIn)
  {
    gridx = posIn;
    gridy = posIn;
    return this;
  }

  public UserGBConstraints setXPos(int xPosIn)
  {
    gridx = xPosIn;
    return this;
  }

  public UserGBConstraints setYPos(int yPosIn)
  {
    gridy = yPosIn;
    return this;
  }

  public UserGBConstraints resetPos()
  {
    return setPos(RELATIVE);
  }

  public UserGBConstraints setSpan(int xSpanIn, int ySpanIn)
  {
    gridwidth = xSpanIn;
    gridheight = ySpanIn;
    return this;
  }

  public UserGBConstraints setSpan(int spanIn)
  {
    gridwidth = spanIn;
    gridheight = spanIn;
    return this;
  }

  public UserGBConstraints setXSpan(int xSpanIn)
  {
    gridwidth = xSpanIn;
    return this;
  }

  public UserGBConstraints setYSpan(int ySpanIn)
  {
    gridheight = ySpanIn;
    return this;
  }

  /**
   * RELATIVE makes the component the next-to-last in its row and column, while REMAINDER in
   * spanRem makes it the last.
   */
  public UserGBConstraints spanRel()
  {
    gridwidth = RELATIVE;
    gridheight = RELATIVE;
    return this;
  }

  public UserGBConstraints spanRem()
  {
    gridwidth = REMAINDER;
    gridheight = REMAINDER;
    return this;
  }

  public UserGBConstraints xSpanRel()
  {
    gridwidth = RELATIVE;
    return this;
  }

  public UserGBConstraints xSpanRem()
  {
    gridwidth = REMAINDER;
    return this;
  }

  public UserGBConstraints ySpanRel()
  {
    gridheight = RELATIVE;
    return this;
  }

  public UserGBConstraints ySpanRem()
  {
    gridheight = REMAINDER;
    return this;
  }

  public UserGBConstraints resetSpan()
  {
    return setSpan(1);
  }

  public UserGBConstraints setFill(int fillIn)
  {
    fill = fillIn;
    return this;
  }

  public UserGBConstraints noneFilled()
  {
    fill = NONE;
    return this;
  }

  /**
   * This method and setWeight(double) are final because the constructor calls both, and a subclass
   * override would run before the subclass is initialised.
   */
  public final UserGBConstraints bothFilled()
  {
    fill = BOTH;
    return this;
  }

  public UserGBConstraints horizontalFilled()
  {
    fill = HORIZONTAL;
    return this;
  }

  public UserGBConstraints verticalFilled()
  {
    fill = VERTICAL;
    return this;
  }

  public UserGBConstraints resetFill()
  {
    return bothFilled();
  }

  public UserGBConstraints setPad(int xPad, int yPad)
  {
    ipadx = xPad;
    ipady = yPad;
    return this;
  }

  public UserGBConstraints setPad(int pad)
  {
    ipadx = pad;
    ipady = pad;
    return this;
  }

  public UserGBConstraints setXPad(int xPad)
  {
    ipadx = xPad;
    return this;
  }

  public UserGBConstraints setYPad(int yPad)
  {
    ipady = yPad;
    return this;
  }

  public UserGBConstraints resetPad()
  {
    return setPad(0);
  }

  public UserGBConstraints setInsets(int top, int left, int bottom, int right)
  {
    insets.top = top;
    insets.left = left;
    insets.bottom = bottom;
    insets.right = right;
    return this;
  }

  /**
   * Sets only the listed sides. A null or empty list sets all four sides, which resetInsets relies
   * on.
   */
  public UserGBConstraints setInsets(int inset, Side... sidesIn)
  {
    Side[] sides = sidesIn;

    if (sidesIn == null ||
        sidesIn.length == 0)
      sides = Side.values();

    for (Side side : sides)
    {
      if (side == Side.TOP)
        insets.top = inset;

      if (side == Side.LEFT)
        insets.left = inset;

      if (side == Side.BOTTOM)
        insets.bottom = inset;

      if (side == Side.RIGHT)
        insets.right = inset;
    }

    return this;
  }

  public UserGBConstraints resetInsets()
  {
    return setInsets(0);
  }

  public UserGBConstraints setAnchor(int anchorIn)
  {
    anchor = anchorIn;
    return this;
  }

  public UserGBConstraints resetAnchor()
  {
    return setAnchor(CENTER);
  }

  public UserGBConstraints setWeight(double xWeightIn, double yWeightIn)
  {
    weightx = xWeightIn;
    weighty = yWeightIn;
    return this;
  }

  public final UserGBConstraints setWeight(double weightIn)
  {
    weightx = weightIn;
    weighty = weightIn;
    return this;
  }

  public UserGBConstraints setXWeight(double xWeightIn)
  {
    weightx = xWeightIn;
    return this;
  }

  public UserGBConstraints setYWeight(double yWeightIn)
  {
    weighty = yWeightIn;
    return this;
  }

  public UserGBConstraints resetWeight()
  {
    return setWeight(1.0);
  }

  /**
   * GridBagLayout.setConstraints stores a copy, so later changes to this object do not affect
   * components already added.
   */
  public UserGBConstraints add(Component comp)
  {
    GridBagLayout gbl = (GridBagLayout) container.getLayout();
    gbl.setConstraints(comp, this);
    container.add(comp);
    return this;
  }

  public UserGBConstraints reset()
  {
    resetPos();
    resetSpan();
    resetFill();
    resetPad();
    resetInsets();
    resetAnchor();
    resetWeight();
    return this;
  }
}
