package engine.detail;

import engine.EngineException;

/**
 * Maps names from a comma-separated list to their positions, searchable by hash.
 */
public class NameIndex
{
	private int[] hashes;
	private int[] indexes;
	public final String name;
	
	public NameIndex(String name,String expr)
	{
		this.name=name;
		
		// "a, b" splits on ", " and "a,b" splits on ",".
		String part=expr.indexOf(" ")>=0?", ":",";
		String[] strings=expr.split(part);
		
		hashes=new int[strings.length];
		indexes=new int[strings.length];
		int i1=0;
		
		while(i1<strings.length)
		{
			hashes[i1]=strings[i1].trim().hashCode();
			indexes[i1]=i1;
			i1++;
		}
		
		i1=0;
		int i2;
		
		// Sorts hashes ascending, carrying each name's original position along, so indexOf can
		// binary search.
		while(i1<strings.length-1)
		{
			i2=i1+1;
			
			while(i2<strings.length)
			swap(i1,i2++);
			
			i1++;
		}
	}
	
	private void swap(int index1,int index2)
	{
		if(hashes[index1]>hashes[index2])
		{
			int hash=hashes[index1];
			hashes[index1]=hashes[index2];
			hashes[index2]=hash;
                     
			int i1=indexes[index1];
			indexes[index1]=indexes[index2];
			indexes[index2]=i1;
		}
	}
	
	/**
	 * Matches by hash only, so two names with the same hashCode cannot be told apart.
	 */
	public int indexOf(String string)
	{
		int hash=string.hashCode();
		int[] result=hashes;
		
		int s1=result.length-1;
		int s2=0;
		
		while(s1>=s2)
		{
			int index2=s2+((s1-s2)>>1);
			int index3=result[index2];
			
			if(hash==index3) return indexes[index2];
			else
			if(hash>index3) s2=index2+1;
			else
			s1=index2-1;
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
