/*
 * A list of int arrays backed by a Vector. The arrays are stored and returned as the same
 * references, not copies. write and read use one format: the array count, then for each array its
 * length followed by its values.
 */
package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class IntArrayList
{
	private Vector arrays = new Vector();

	public final int size()
	{
	  return arrays.size();
	}  
	
	public final void add( int[] values )
	{
		arrays.addElement( values );
	}
	
	public final int[] get( int index )
	{
  	return (int[])arrays.elementAt(index);
	}

	public final void removeAt( int index )
	{
		arrays.removeElementAt( index );
	}

	public final void write( DataOutputStream output )
   throws IOException
	{
		 // An empty list writes just a single 0.
		 output.writeInt( arrays.size() );
		 for( int i = 0; i < arrays.size(); i++ )
		 {
			   output.writeInt( get(i).length );
			   for( int j = 0; j < get(i).length; j++ )
 			   {
 				    output.writeInt( get(i)[j] );
		 			}
	   }
	}  

	public final void read( DataInputStream input )
   throws IOException
	{
		 int i,j,arr_len;
		 i = input.readInt();
		 // Reading replaces all current content with the arrays decoded from the stream.
		 arrays = new Vector();
		 for( ; i > 0 ; i-- )
		 {
			   arr_len = input.readInt();
			   int[] array = new int[arr_len];
			   for( j = 0; j < arr_len; j++ )
				 {
				    array[ j ] = input.readInt();
				 }
		   add( array );
		}
	}
}
