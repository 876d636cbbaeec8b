/*
 * Maps member names from a comma-separated list to their positions using hash codes. The
 * constructor hashes each trimmed name and sorts the hashes, carrying each name's original
 * position along. indexOf binary searches the sorted hashes and returns that position.
 */
package engine.detail;

import engine.EngineException;

public class NameIndex
{
	private int[] hashes;
	private int[] indexes;
	public final String name;
	
	public NameIndex(String name,String expr)
	{
		this.name=name;
		
		// If any space is present the list is split on ", ", otherwise on ",".
		String separator=expr.indexOf(" ")>=0?", ":",";
		String[] strings=expr.split(separator);
		
		hashes=new int[strings.length];
		indexes=new int[strings.length];
		int i=0;
		
		while(i<strings.length)
		{
			hashes[i]=strings[i].trim().hashCode();
			indexes[i]=i;
			i++;
		}
		
		i=0;
		int j;
		
		// Compares each slot with every later one and exchanges them when out of order, leaving
		// the hashes ascending.
		while(i<strings.length-1)
		{
			j=i+1;
			
			while(j<strings.length)
			swap(i,j++);
			
			i++;
		}
	}
	
	private void swap(int index1,int index2)
	{
		if(hashes[index1]>hashes[index2])
		{
			int hash=hashes[index1];
			hashes[index1]=hashes[index2];
			hashes[index2]=hash;
                     
			int index=indexes[index1];
			indexes[index1]=indexes[index2];
			indexes[index2]=index;
		}
	}
	
	/**
	 * Matches by hash code only. Example: "b,a" stores hashes [97,98] with positions [1,0], so
	 * indexOf("a") returns 1. An unknown name throws EngineException code 4.
	 */
	public int indexOf(String string)
	{
		int hash=string.hashCode();
		int high=hashes.length-1;
		int low=0;
		
		while(high>=low)
		{
			int middle=low+((high-low)>>1);
			int middleHash=hashes[middle];
			
			if(hash==middleHash) return indexes[middle];
			else
			if(hash>middleHash) low=middle+1;
			else
			high=middle-1;
		}
		
		throw new EngineException(4,"Don't find member: "+string);
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		String string=(String)obj;
		return name.equals(string);
	}
	
}
