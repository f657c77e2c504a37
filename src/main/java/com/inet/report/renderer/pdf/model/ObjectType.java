package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Base Class for Objects that have an object number inside.
 */
public abstract class ObjectType implements PdfWritable {
	/**
	 * Storage types: direct, or indirect (written in the body or at the foot).
	 */
	public enum StorageType{ DIRECT, INDIRECT_FOOT, INDIRECT }

	/**
	 * Only indirect objects enter the set, so the contains check stops repeat visits of indirect
	 * objects only. Direct children are walked again each time they are reached.
	 */
	public static void collectObjects( Set<ObjectType> objects, @Nullable ObjectType child )
	{
		if( child != null )
		{
			if( objects.contains( child ) )
			{
				return;
			}
			if( child.isIndirect() )
			{
				objects.add( child );
			}
			child.collectReferences( objects );
		}
	}

	/**
	 * Only indirect connected object are collected.
	 *
	 * @param objects collection filled with objects
	 * @param referencedObjects objects to collect
	 */
	public static void collectObjects( Set<ObjectType> objects, @Nullable Collection<?> referencedObjects )
	{
		// A null collection is a no-op. Elements that are not ObjectType are skipped without
		// error.
		if( referencedObjects == null )
		{
			return;
		}
		for( Object o : referencedObjects )
		{
			if( o instanceof ObjectType )
			{
				if( objects.contains( o ) )
				{
					continue;
				}
				ObjectType child = (ObjectType)o;
				if( child.isIndirect() )
				{
					objects.add( child );
				}
				child.collectReferences( objects );
			}
		}
	}

	/**
	 * Assigns objects to a parent: the objects that the parent references belong to the parent and are removed from
	 * the set.
	 *
	 * @param objects the objects, for example the resources of a page
	 * @param parent the parent, can be null
	 */
	public static void setParent( Set<ObjectType> objects, @Nullable ObjectType parent )
	{
		if( parent == null )
		{
			return;
		}
		Set<ObjectType> owned = new HashSet<>();
		parent.collectReferences( owned );
		objects.removeAll( owned );
	}

	private PdfContext document;

	private int objectNumber;

	private byte[] referenceBytes;

	private StorageType storageType;

	protected ObjectType( PdfContext document, StorageType storageType )
	{
		this.document = document;
		this.storageType = storageType;
		// Registration runs before any subclass constructor assigns its fields. DIRECT objects are
		// never registered, so they get no object number and no reference bytes.
		switch( storageType )
		{
			case INDIRECT:
				document.getObjectRegistry().registerIndirect( this );
				break;
			case INDIRECT_FOOT:
				document.getObjectRegistry().registerFoot( this );
				break;
		}
	}

	public boolean isIndirect()
	{
		return storageType != StorageType.DIRECT;
	}

	public PdfContext getDocument()
	{
		return document;
	}

	/**
	 * Write object with number as indirect object to stream.
	 *
	 * @param output Pdf output
	 * @return number of bytes written
	 */
	public final int writeIndirect( MemoryStream output )
	{
		// referenceBytes is set only by setObjectNumber, so null means the object was never
		// numbered.
		if( referenceBytes == null )
		{
			throw new IllegalStateException(
					"Object of type " + getClass().getName() + " cannot be written indirectly because it is a direct object!" );
		}
		int oldLength = output.getLength();
		output.writeIntAsString( objectNumber );
		output.write( PdfTokens.objStart );
		writeBody( output );
		output.write( PdfTokens.objEnd );
		// Returns the number of bytes this object added to the output, measured as the stream
		// length after writing minus the length before.
		return output.getLength() - oldLength;
	}

	@Override
	public final void writeTo( MemoryStream output )
	{
		// Unnumbered objects are written inline. Numbered objects write only their cached
		// reference, and their body must be written separately through writeIndirect.
		if( referenceBytes == null )
		{
			writeBody( output );
		}
		else
		{
			output.write( referenceBytes );
		}
	}

	public void write( MemoryStream output )
	{
		if( referenceBytes == null )
		{
			throw new IllegalStateException( "Not an indirect object" );
		}
		output.write( referenceBytes );
	}

	protected abstract void writeBody( MemoryStream output );

	public final byte[] getReferenceBytes()
	{
		return referenceBytes;
	}

	public void setObjectNumber( int objectNumber )
	{
		this.objectNumber = objectNumber;
		// The reference is built once here and cached. Calling this again replaces both the number
		// and the reference.
		MemoryStream objectRef = new MemoryStream( 15 );
		objectRef.writeIntAsString( objectNumber );
		objectRef.write( PdfTokens.refSpaced );
		referenceBytes = objectRef.toByteArray();
	}

	public final int getObjectNumber()
	{
		return objectNumber;
	}

	/**
	 * If a class has references to other objects, these must be added to this method.
	 *
	 * @param objects The set where all references should be added.
	 */
	public void collectReferences( Set<ObjectType> objects )
	{
		// do nothing
	}

	public void setDimensions( int width, int height )
	{
	}
}
