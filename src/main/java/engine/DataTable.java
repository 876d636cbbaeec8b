/*
 * Loads binary table resources, caches the parsed tables, and decodes single records into
 * ScriptValue arrays. getTable maps a table number to a zero-padded file name and returns the
 * cached table or parses a new one. loadItem and loadRecord then seek the table's data stream to
 * the record that findOffset locates, read one byte count per column, and expand each column
 * through readField. A successful load resets the stream to its start, and the next seek relies on
 * that. Pooled values are reused by later calls.
 */
package engine;

import adapter.AdaResource;
import common.CommonUtil;
import common.ObjectList;
import engine.detail.BufferEntry;
import engine.detail.MemoryBuffer;
import engine.detail.ScriptValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class DataTable implements BufferEntry
{
	
	static
	{
		cache=new MemoryBuffer(1<<20,2<<20);
		MemoryBudget.addReclaimable(DataTable.cache);
		
		valuePool=new ScriptValue[1<<8];
		ScriptValue value;
		for(int i=0;i<DataTable.valuePool.length;i++)
		{
			value=new ScriptValue();
			DataTable.valuePool[i]=value;
		}
		
		tempPool=new ScriptValue[64];
		
		for(int i=0;i<DataTable.tempPool.length;i++)
		{
			value=new ScriptValue();
			DataTable.tempPool[i]=value;
		}
		
		// Table numbers must lie in 0..127 to index fileNames. rowSizes is scratch space shared by
		// every table, which allows at most 64 columns.
		fileNames=new String[128];
		rowSizes=new short[64];
	}
	
	private DataTable(String filename)
	{
		try
		{
			DataInputStream in;
			
			in=new DataInputStream(AdaResource.getResourceContent(filename));
			
			MemoryBudget.tryReclaimMemory(1<<19);
			
			// Only version 100 is accepted; this and any read failure end in EngineException code
			// 1.
			int version=in.readInt();
			
			if(version!=100)
			throw new EngineException(1,"Table version error "+filename);
			
			//strings
			strings=new String[in.readInt()];
			
			for(int i=0;i<strings.length;i++)
			{
				strings[i]=CommonUtil.readString(in);
				// Rough footprint estimate, charged to MemoryBudget after loading and returned by
				// release.
				memSize+=strings[i].length()*2+64;
			}
			
			//columns
			columns=new short[in.readInt()][];
			
			short[] column;
			for(int i=0;i<columns.length;i++)
			{
				// Each column is a list of field type codes, repeated within a record until that
				// column's byte count is consumed.
				column=new short[in.readShort()];
				memSize+=column.length*2+16;
				
				for(int j=0;j<column.length;j++)
				column[j]=in.readShort();
				
				columns[i]=column;
			}
			
			//offsetIndex
			offsetIndex=new int[in.readInt()];
			// Pairs of item id and byte offset into data, sorted by id for the binary search in
			// findOffset.
			memSize+=offsetIndex.length*4;
			
			for(int i=0;i<offsetIndex.length;i++)
			offsetIndex[i]=in.readInt();
			
			//data
			data=new byte[in.readInt()];
			memSize+=data.length;
			in.readFully(data);
			
			// The stream's mark starts at 0, so reset always returns to the start of data.
			byteStream=new ByteArrayInputStream(data);
			this.dataStream=new DataInputStream(byteStream);
			
			name=filename;
			
			in.close();
			
			MemoryBudget.allocateMemory(memSize);
		}
		catch(Exception exc)
		{
			exc.printStackTrace(System.out);
			throw new EngineException(1,"Don't load table "+filename);
		}
	}
	
	private String[] strings;	 				//索引池
	private static String[] fileNames;			//文件名池
	private short[][] columns;					//字段域：0是字符串；1是4位int；2是2位int；3是1位byte
	private int[] offsetIndex;					//数据偏移索引
	private byte[] data;						//数据字节数组
	private ByteArrayInputStream byteStream;	//主流
	private DataInputStream dataStream;			//子流
	
	private String name;			//表名
	private static short[] rowSizes;			//行大小
	private int memSize;			//内部内存大小
	
	private static MemoryBuffer cache;
	private static ScriptValue[] valuePool;
	private static int poolLocate;
	private static ScriptValue[] tempPool;
	private static int tempLocate;
	
	/**
	 * Decodes only the columns listed in unfoldIndexs. With nonTemp false the result is a tempPool
	 * slot that is overwritten after 64 more temp requests, so callers that keep it must pass
	 * true.
	 */
	public static ScriptValue loadRecord(int tableIndex,int itemIndex,ObjectList unfoldIndexs,boolean nonTemp)
	{
		ScriptValue value;
		
		if(nonTemp)
		value=new ScriptValue();
		else
		value=nextTempValue();
		
		DataTable table=getTable(tableIndex);
		
		try
		{
			table.loadFiltered(itemIndex,value.getArray(),unfoldIndexs,nonTemp);
		}
		catch(Exception exc)
		{
			exc.printStackTrace(System.out);
			throw new EngineException(2,"Don't load item "+tableIndex+":"+itemIndex);
		}
		
		return value;
	}
	
	public static ScriptValue loadItem(int tableIndex,int itemIndex,boolean nonTemp)
	{
		ScriptValue value;
		
		if(nonTemp)
		value=new ScriptValue();
		else
		value=nextTempValue();
		
		DataTable table=getTable(tableIndex);
		
		try
		{
			table.loadAll(itemIndex,value.getArray(),nonTemp);
		}
		catch(Exception exc)
		{
			exc.printStackTrace(System.out);
			throw new EngineException(2,"Don't load item "+tableIndex+":"+itemIndex);
		}
		
		return value;
	}
	
	public static DataTable getTable(int tableIndex)
	{
		String filename;
		
		//build filename
		if(fileNames[tableIndex]==null)
		{
			String name="";
			
			// Adds one zero per multiply needed to reach 1000, padding to four digits: 7 gives
			// "0007.te", 42 gives "0042.te", 0 counts as 1 and gives "0000.te", and 1234 gets no
			// padding.
			int index=Math.max(1,tableIndex);
			
			while(index<1000)
			{
				index*=10;
				name+="0";
			}
			
			name+=(tableIndex+".te");
			
			fileNames[tableIndex]=name;
			
			filename=name;
		}
		else
		filename=fileNames[tableIndex];
		
		DataTable table=(DataTable)cache.get(filename);
		
		if(table==null)
		{
			table=new DataTable(filename);
			
			cache.add(table);
		}
		
		return table;
	}
	
	public static int getRowCount(int tableIndex)
	{
		DataTable table=getTable(tableIndex);
		
		// Two ints per item, so half the length is the item count.
		return table.offsetIndex.length/2;
	}
	
	public static void clearCache()
	{
		cache.clear();
	}
	
	/**
	 * Returns the bytes consumed so the caller can match a column's byte count. A string index
	 * into strings or a short takes 2, an int 4 and a byte 1; an unknown code takes 0 and appends
	 * null.
	 */
	private int readField(int type,ObjectList list,boolean nonTemp) throws Exception
	{
		int size=2;
		ScriptValue value;
		
		if(nonTemp)
		value=new ScriptValue();
		else
		value=nextPoolValue();
		
		switch(type)
		{
			case 0:
			{
				//字符串
				value.setString(strings[dataStream.readShort()]);
				list.add(value);
				break;
			}
			
			case 1:
			{
				//4位int
				value.setNumber(dataStream.readInt());
				list.add(value);
				size=4;
				break;
			}
			
			case 2:
			{
				//2位int
				value.setNumber(dataStream.readShort());
				list.add(value);
				break;
			}
			
			case 3:
			{
				//1位byte
				value.setNumber(dataStream.readByte());
				list.add(value);
				size=1;
				break;
			}
			
			default:
			{
				value.setNull();
				list.add(value);
				size=0;
				break;
			}
		}
		
		return size;
	}
	
	//二分查找项索引，取得数据偏移
	private int findOffset(int index)
	{
		// Example: pairs [3,0, 5,40, 9,90] and index 5 give high 4 and middle 2, which matches id
		// 5 and returns offset 40. An absent id throws EngineException code 4.
		int high=offsetIndex.length-2;
		int low=0;
		
		while(high>=low)
		{
			// high and low always point at an id slot (even), so the step is halved then doubled to
			// stay even: low=0, high=10 gives middle=4.
			int middle=low+((high-low)>>2<<1);
			
			int id=offsetIndex[middle];
			
			if(index==id)
			{
				return offsetIndex[middle+1];
			}
			else if(index>id)
			{
				low=middle+2;
			}
			else
			{
				high=middle-2;
			}
		}
		
	    throw new EngineException(4,"Don't find item: "+index);
	}
	
	/**
	 * Round robin over 256 slots: a value returned here is handed out again 256 calls later, and
	 * its contents are overwritten then.
	 */
	private static ScriptValue nextPoolValue()
	{
		int locate=poolLocate++;
		if(poolLocate==valuePool.length)
		poolLocate=0;
		return valuePool[locate];
	}
	
	private static ScriptValue nextTempValue()
	{
		int locate=tempLocate++;
		if(tempLocate==tempPool.length)
		tempLocate=0;
		return tempPool[locate];
	}
	
	@Override
	public int getSize()
	{
		return memSize;
	}
	
	@Override
	public boolean isEvictable()
	{
		return true;
	}
	
	/**
	 * Skips to the item's offset from the start of data and reads one byte count per column. It
	 * then decodes the listed columns and skips the rest by their byte count. unfoldIndexs must be
	 * non-empty and hold ascending column numbers; columns after the last one are not read.
	 */
	public void loadFiltered(int itemIndex,ObjectList list,ObjectList unfoldIndexs,boolean nonTemp) throws Exception
	{
		//定位流
		dataStream.skip(findOffset(itemIndex));
		
		list.clear();
		
		//取得数据长度
		for(int i=0;i<columns.length;i++)
		rowSizes[i]=dataStream.readShort();
		
		ScriptValue value;
		ObjectList valueList;
		int ucount=0;
		
		int lastUnfoldIndex=((ScriptValue)unfoldIndexs.get(unfoldIndexs.size()-1)).getNumber();
		
		for(int i=0;i<=lastUnfoldIndex;i++)
		{
			int index=((ScriptValue)unfoldIndexs.get(ucount)).getNumber();
			
			if(index==i)
			{
				if(nonTemp)
				value=new ScriptValue();
				else
				value=nextTempValue();
				
				valueList=value.getArray();
				valueList.clear();
				
				//解析行数据
				short[] column=columns[i];
				int read=0;
				// For column types {1,2} each pass reads 6 bytes, so a byte count of 12 gives two
				// passes and four values.
				while(read<rowSizes[i])
				{
					for(int n=0;n<column.length;n++)
					read+=readField(column[n],valueList,nonTemp);
				}
				
				list.add(value);
				
				ucount++;
			}
			else
			dataStream.skip(rowSizes[i]);
		}
		
		// Back to position 0 so the next findOffset skip measures from the start.
		dataStream.reset();
	}       
	
	public void loadAll(int itemIndex,ObjectList list,boolean nonTemp) throws Exception
	{
		//定位流
		dataStream.skip(findOffset(itemIndex));
		
		list.clear();
		
		//取得数据长度
		for(int i=0;i<columns.length;i++)
		rowSizes[i]=dataStream.readShort();
		
		ScriptValue value;
		ObjectList valueList;
		
		for(int i=0;i<columns.length;i++)
		{
			if(nonTemp)
			value=new ScriptValue();
			else
			value=nextTempValue();
			
			valueList=value.getArray();
			valueList.clear();
			
			//解析行数据
			short[] column=columns[i];
			int read=0;
			while(read<rowSizes[i])
			{
				for(int n=0;n<column.length;n++)
				read+=readField(column[n],valueList,nonTemp);
			}
			
			list.add(value);
		}
		
		dataStream.reset();
	}
	
	/**
	 * Returns the estimated memory. Afterwards dataStream and offsetIndex are null, so this
	 * instance can no longer decode records.
	 */
	@Override
	public void release()
	{
		strings=null;
		columns=null;
		offsetIndex=null;
		data=null;
		byteStream=null;
		dataStream=null;
		
		MemoryBudget.returnMemory(memSize);
		
		memSize=0;
	}
	
	/**
	 * The argument is cast to String, and a match means equal hash codes of that string and the
	 * table name.
	 */
	@Override
	public boolean equals(Object obj)
	{
		String string=(String)obj;
		return name.hashCode()==string.hashCode();
	}
}
