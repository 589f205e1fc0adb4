package norvavel.netica;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 
 * The User class is for reading/writing application-specific data in Nets 
 * and Nodes.  The applications will use this data for their own 
 * purposes. In many cases the application will write data that is 
 * meaningful only to it.  In other cases other applications can read the data, 
 * for example to understand style features such as the color or location 
 * of a node displayed graphically.
 * <p>
 * User fields of States are not supported.
 * <p>
 * Fields may be stored as raw bytes, UTF-8 strings, numbers (stored as strings)
 * or serialized Java objects.
 */
public class User  {
  
  private int parentType; //copied in from parent
  private General parent;
  // an Object which you can set or get to keep track of something useful
  private Object referenceObj; 
	
  User(General parent) throws NeticaException {
    this.parent = parent;
    this.parentType = parent.parentType;
  }

  private long getPtr() throws NeticaException {
    return parent.getPtr();
  }

  /**
   *  Only valid when the parent is a State.
   */
  private int getStateIndex() {
    return ((State) parent).stateIndex;
  }
  
	/**
	* Get the value of the field with the given name, or null if there
	* is no field with that name.
	* A field may hold zero bytes, which is not considered undefined.
	*/
	public byte[] getBytes(String fieldName)
	  throws NeticaException {
	   byte rawbuf[]; 
	   int length[] = new int[1];

		rawbuf = null;

		switch (parentType) {
			case General.NET_TYPE:
				rawbuf = NETICA.GetNetUserField_bn(this.getPtr(), fieldName, length, 0);
				break;

	      case General.NODE_TYPE:
				rawbuf = NETICA.GetNodeUserField_bn(this.getPtr(), fieldName, length, 0);
				break;

			case General.STATE_TYPE:
				throw new NeticaException("unsupported User feature for states");

		  default:
		}

      parent.parentEnv.testForError();

		if (length[0] == -1) {
		    rawbuf = null;
		}
      return rawbuf;
	}


	/** 
	* Get the value of the field with the given name, or
	* Environ:UNDEF_DBL if there is no field with that name.
	*/
	public double getNumber (String fieldName) throws NeticaException, java.io.IOException {
		String nm = getString(fieldName);

		if (nm == null) {
	 		 return Environ.UNDEF_DBL;
		}
		return Double.parseDouble(nm);
	}
	

	/**
	* Get the nth field name, or null if there is no n'th field name
	* (n is zero-based).
	*/
	public String getNthFieldName (int n) throws NeticaException {

	   int  length[] = new int[1];
	   String name[] = {(String)null};

	   switch (parentType) {

	      case General.NET_TYPE:
				NETICA.GetNetNthUserField_bn(this.getPtr(), n, name, null, length, 0);
				break;

			case General.NODE_TYPE:
				NETICA.GetNodeNthUserField_bn(this.getPtr(), n, name, null, length, 0);
				break;

		  case General.STATE_TYPE:
			  	throw new NeticaException("unsupported User feature for states");

		  default:
		}

	   parent.parentEnv.testForError();

		if (length[0] == -1) name[0] = null;

	   return name[0];
	}


   /**
    * Get the Java Object associated with this field.
    * 
	* If the field does not hold a serialized object of a class of the
	* java.base module, its bytes are returned as a UTF-8 String.
    */
   
    public Object getObject( String fieldName)
            throws NeticaException {

            byte[] bb = getBytes(fieldName);
		
			if(bb == null) return null;

            ByteArrayInputStream bais = new ByteArrayInputStream( bb);
			
			try {
				ObjectInputStream ois = new ObjectInputStream( bais);
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
				return ois.readObject();
			} catch (IOException ioe) {
				// not a deserializable object? Perhaps this was put in by setString?
				try {
				return new String(bb,  "UTF-8");
				} catch (Exception e) {
					throw new NeticaException("User.getField: IOException reading ObjectInputStream");
				}
			} catch (ClassNotFoundException cnfe) {
				throw new NeticaException("User.getField: ClassNotFoundException reading ObjectInputStream");
			} 
    }


   /**
	* Get the reference object set with setReference.
	* It is only kept in memory, not saved.
   */
	public Object getReference() throws NeticaException {
      return referenceObj;
   }
	/*
	* Get the String stored in the field, decoded as UTF-8, or null if
	* there is no field with that name.
    */
    public String getString( String fieldName) 
        throws NeticaException {

		byte[] bb = getBytes(fieldName);
		
		if(bb == null) { return null; }

        try {
			return new String(bb, "UTF-8");
		} catch (Exception e) {
			throw new NeticaException("Internal systems error in getString(); please e-mail this message to support@library.example. Thank you");
        }
    }
	

	/**
	 * Remove the field with the given name.
	 */
	public void removeField(String fieldName) throws NeticaException {
	   setBytes(fieldName, null);
	}


	/**
  	  * Store the given bytes in the field with the given name.
	  * 
	  * Throws an error if the userfield is for a State object.
     */
	public void setBytes( 
	    String fieldName, 
	    byte[] bytes) 
		  throws NeticaException {

		if (parentType == General.STATE_TYPE) {
		  throw new NeticaException("unsupported User feature for States");
		};

		int  length = 0;
		if (bytes != null) length = bytes.length;

		switch (parentType) {
		  case General.NET_TYPE:
		    NETICA.SetNetUserField_bn(this.getPtr(), fieldName, bytes, length, 0);
			break;
	     case General.NODE_TYPE:
		     NETICA.SetNodeUserField_bn(this.getPtr(), fieldName, bytes, length, 0);
			break;

		  default:
		} 
		parent.parentEnv.testForError();
	}
	


	/**
	  * Store a number into the field of the object, as a string.
     */
	public void setNumber( String fieldName, double fieldValue)
			throws NeticaException, java.io.IOException {
		

        setString(fieldName, fieldValue+"");
      }

	
   /**
	* Store the serialized object in the field; a null value removes the field.
    */
	public void setObject
		   ( String fieldName, 
		     Serializable fieldValue)
		      throws NeticaException {
			
			 if (fieldValue == null) { 
		    	setBytes(fieldName, null);
	      }
		   else {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			  ObjectOutputStream oos;

			  try {
			    	oos = new ObjectOutputStream   (baos);
					oos.writeObject( fieldValue);
			  } catch (IOException ioe) {
			    	throw new NeticaException("User.setObject: IOException serializing fieldValue.");
			  }

			  setBytes(fieldName, baos.toByteArray( ));
		   }
	 }


	/**
	 * Set an object which lives only while the object is in memory. Can be used for
	 * transient data that should not, and cannot, be saved.
	 */
	public void setReference( Object ref)  throws  NeticaException {
		this.referenceObj = ref;
	}


	/*
	*	Set the String associated with the object. The string is stored as raw bytes, using the
	* charset "UTF-8". A null value removes the field.
    */
    public void setString
		  ( String fieldName, String fieldValue) 
		      throws  NeticaException {
	
		if (fieldValue == null) {
	    	setBytes(fieldName, null);	 
	    }
		else {
			byte bytes[] = null;
			try {
				bytes = fieldValue.getBytes( "UTF-8");
			} catch(Exception e) {
				throw new NeticaException("Internal systems error in setString(); please e-mail this message to support@library.example. Thank you");
			}
			setBytes(fieldName, bytes);
	    }
	}
}
