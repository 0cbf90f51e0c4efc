/*
 * Supplies JavaBeans introspection data for one bean class, with display names and descriptions
 * looked up in a resource bundle keyed by the bean's class name. A subclass passes the bean class,
 * its name, the bundle name and the icon resource names to a constructor, and may register the
 * exposed properties with setProperties. getBeanDescriptor and getPropertyDescriptors each fetch
 * the bundle afresh and fall back to SimpleBeanInfo's result when it cannot be found. getIcon
 * loads each named icon on first request and keeps it, and toString builds a text dump from these
 * same calls.
 */
package com.brivaren.xpa.misc;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * Generic java bean info support.
 */
public abstract class SearchableBeanInfo extends SimpleBeanInfo {
  private String bundleName = null;  // name of resource bundle
  private Class classID = null;      // class object for bean
  private String className = null;   // classname of bean

  private Image iconColor16 = null;
  private Image iconColor32 = null;
  private Image iconMono16 = null;
  private Image iconMono32 = null;

  private String iconNameC16 = null;
  private String iconNameC32 = null;
  private String iconNameM16 = null;
  private String iconNameM32 = null;

  /**
   * Null until setProperties is called; while null, getPropertyDescriptors returns the superclass
   * result.
   */
  private LocalizedPropertyDescriptor[] properties = null;



  public SearchableBeanInfo( Class classID,
				String className,
				String bundleName,
				String iconColor16,
				String iconColor32,
				String iconMono16,
				String iconMono32 ) {
	this.classID = classID;
	this.className = className;
    this.bundleName = bundleName;

    iconNameC16 = iconColor16;
    iconNameC32 = iconColor32;
    iconNameM16 = iconMono16;
    iconNameM32 = iconMono32;
  }



  public SearchableBeanInfo( Class classID,
				String className,
				String bundleName,
				String iconColor16,
				String iconColor32 ) {
		// The mono icon names are null here, so getIcon answers null for both mono kinds.
		this( classID, className, bundleName, iconColor16, iconColor32, null, null );
  }



	public void setProperties( LocalizedPropertyDescriptor[] properties ) {
		// The array is kept as given, not copied, so later changes to its elements show up in
		// getPropertyDescriptors.
		this.properties = properties;
	}



  public Image getIcon( int iconKind ) {
  	switch (iconKind) {
  		case BeanInfo.ICON_COLOR_16x16: {
  			/*
  			** NOTE: If iconNameC16 is not set, indicate there is no
  			** such icon by returning null.
  			*/
  			if ( iconNameC16 == null ) return null;

  			// The image is loaded on first request and cached; if loadImage yields null, the load
  			// is tried again on the next call. The other three branches work the same way.
  			if ( iconColor16 == null )
			    iconColor16 = loadImage( iconNameC16 );

        return iconColor16;
  		}
  		case BeanInfo.ICON_COLOR_32x32: {
  			/*
  			** NOTE: If iconNameC32 is not set, indicate there is no
  			** such icon by returning null.
  			*/
  			if ( iconNameC32 == null ) return null;

  			if ( iconColor32 == null )
			    iconColor32 = loadImage( iconNameC32 );

        return iconColor32;
  		}
  		case BeanInfo.ICON_MONO_16x16: {
  			/*
  			** NOTE: If iconNameM16 is not set, indicate there is no
  			** such icon by returning null.
  			*/
  			if ( iconNameM16 == null ) return null;

  			if ( iconMono16 == null )
			    iconMono16 = loadImage( iconNameM16 );

        return iconMono16;
  		}
  		case BeanInfo.ICON_MONO_32x32: {
  			/*
  			** NOTE: If iconNameM32 is not set, indicate there is no
  			** such icon by returning null.
  			*/
  			if ( iconNameM32 == null ) return null;

  			if ( iconMono32 == null )
			    iconMono32 = loadImage( iconNameM32 );

        return iconMono32;
  		}
  	}

    // Any iconKind other than the four BeanInfo constants gets null.
    return null;
  }



  private ResourceBundle getBundle() throws MissingResourceException {
	// Looked up for the default locale on every call; the bundle is never cached, so a missing one
	// is looked for again each time.
	return ResourceBundle.getBundle( bundleName );
  }



	public BeanDescriptor getBeanDescriptor () {
		// Get the resource bundle for localization/internationalization.
		ResourceBundle b;

		try {
    	b = getBundle();
		} catch ( MissingResourceException e ) {
	    return super.getBeanDescriptor();
		}

		// New BeanDescriptor object.
		BeanDescriptor d = new BeanDescriptor( classID );

		d.setName( className );

		try {
			// For className Foo the key is Foo.DisplayName; a missing key leaves the descriptor's
			// default display name in place.
			d.setDisplayName( b.getString( className + ".DisplayName" ) );

		} catch ( MissingResourceException e ) {
		}

		try {
			d.setShortDescription( b.getString( className + ".ShortDescription" ) );

		} catch ( MissingResourceException e ) {
		}

		return d;
	}



	/**
	 * An inner class, so each instance reads the enclosing object's classID and className and must
	 * be created through a SearchableBeanInfo instance.
	 */
	public class LocalizedPropertyDescriptor {
		private String name;
		private boolean expert;

		public LocalizedPropertyDescriptor( String name, boolean expert ) {
			this.name = name;
			this.expert = expert;
		}

		public LocalizedPropertyDescriptor( String name ) {
			this( name, false );
		}

		public LocalizedPropertyDescriptor setExpert( boolean expert ) {
			this.expert = expert;
			return this;
		}

	  /**
	   * Builds the descriptor by introspecting classID for the property's accessor methods, which
	   * throws IntrospectionException when they are absent, then applies the expert flag and any
	   * localized text found.
	   */
	  public PropertyDescriptor localize( ResourceBundle b )
	    throws IntrospectionException
	  {
			// Get property descriptor for specified property.
			PropertyDescriptor p =
				new PropertyDescriptor( name, classID );

			// Set expert.
			p.setExpert( expert );

			// Set DisplayName.
			try {
				// For className Foo and property size, this key is Foo.size.DisplayName.
				String key = className + "." + p.getName() + ".DisplayName";
				p.setDisplayName( b.getString( key ) );
			} catch ( MissingResourceException x ) {
			}

			// Set ShortDescription.
			try {
	      String key = className + "." + p.getName() + ".ShortDescription";
				p.setShortDescription( b.getString( key ) );
			} catch ( MissingResourceException x ) {
			}

			return p;
		}
	}



	public PropertyDescriptor[] getPropertyDescriptors () {
		// Get the resource bundle for localization/internationalization.
		ResourceBundle b;

		try {
    	b = getBundle();
		} catch ( MissingResourceException e ) {
	    return super.getPropertyDescriptors();
		}

    // The bundle is checked first, so registered properties are ignored when the bundle is
    // missing.
    if( properties == null ) {
      return super.getPropertyDescriptors();
    }

    // If any one property fails introspection, the whole array is discarded in favour of the
    // superclass result.
    try {
    	PropertyDescriptor[] props = new PropertyDescriptor[ properties.length ];

    	for ( int i = 0; i < properties.length; ++i )
				props[i] = properties[i].localize( b );

    	return props;
    } catch( IntrospectionException e ) {
      return super.getPropertyDescriptors();
		}
	}

  public String toString() {
    StringBuffer b = new StringBuffer( 128 );

    // Writes a header line such as FooBeanInfo(en_US(c16.gif/c32.gif) followed by a newline.
    b.append( className+"BeanInfo("+Locale.getDefault()+"("+iconNameC16+"/"+iconNameC32+")\n" );

    BeanDescriptor bd = this.getBeanDescriptor();
    // Without a bundle there is no descriptor.
    if ( bd != null ) {
      b.append(bd.getName()+" "+bd.getShortDescription()+"\n");
    }
    else {
      b.append("null\n");
    }
    // This fetches the bundle again, so the listed properties may be the superclass result when
    // the bundle is missing or introspection fails.
    PropertyDescriptor[] bp = this.getPropertyDescriptors();
    if ( bp != null ) {
      for ( int i = 0; i < bp.length; i++ ) {
        b.append("["+i+"] "+bp[i].getName()+" "+bp[i].getShortDescription()+"\n");
      }
    }
    else {
      b.append("null");
    }
    return b.toString();
  }
}
