package com.inet.report.beans;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * The editor kit of the {@link Html} bean. The bean is painted once into the report, so images are loaded
 * synchronously: the painting does not wait for a later repaint that never comes.
 */
class HtmlBeanEditorKit extends HTMLEditorKit
{

  private static final long serialVersionUID = 1L;

  /**
   * The view factory that loads images synchronously.
   */
  private static final ViewFactory FACTORY = new HTMLFactory()
  {
    @Override
    public View create( Element elem )
    {
      // All other views come from HTMLFactory unchanged; only image views are switched to
      // synchronous loading.
      View view = super.create( elem );
      if( view instanceof ImageView )
      {
        ( (ImageView)view ).setLoadsSynchronously( true );
      }
      return view;
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  public ViewFactory getViewFactory()
  {
    // One factory serves all kits; it keeps no state of its own.
    return FACTORY;
  }
}
