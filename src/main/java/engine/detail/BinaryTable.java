/*
 * Loads an XOR-encoded resource into arrays of strings, string lists, int lists and short lists,
 * charging MemoryBudget for each piece and returning the charge in release. The file holds an int
 * length followed by that many encoded bytes. After decoding, five sections follow in fixed order,
 * each led by a short count. String lists refer by index to the second string section, which is
 * not kept on the table.
 */
package engine.detail;

import adapter.AdaResource;
import common.CommonUtil;
import engine.EngineException;
import engine.MemoryBudget;
import engine.ScriptInterpreter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class BinaryTable implements BufferEntry
{

	public static BinaryTable load(String resourceName)
	{
		BinaryTable table=new BinaryTable();
		
		try
		{
			DataInputStream in;
			in=new DataInputStream(AdaResource.getResourceContent(resourceName));
			
			int len=in.readInt();
			
			// The key is the bytes of the decimal text of len, so a length of 300 uses the text
			// "300".
			byte[] bname=String.valueOf(len).getBytes();
			
			// Charges twice the encoded size while the raw buffer is alive; the same amount is
			// returned once all sections are parsed.
			MemoryBudget.allocateMemory(len*2);
			
			byte[] data=new byte[len];
			in.readFully(data);
			in.close();
			
			
			//以数据长度为键解码
			CommonUtil.xorBytes(data,bname);
			
			// Sums every amount charged below so release can return the same total.
			int memSize=0;
			
			
			//读取解码后的数据
			in=new DataInputStream(new ByteArrayInputStream(data));
			
			//0x00:字符串
			String[] strings=new String[in.readShort()];
			
			for(int i=0;i<strings.length;memSize=memSize+strings[i].length()*2+40,MemoryBudget.allocateMemory(strings[i].length()*2+40),i++) strings[i]=CommonUtil.readString(in);
			
			//0x01:字符串列表
			String[] names=new String[in.readShort()];
			
			for(int i=0;i<names.length;memSize=memSize+names[i].length()*2+40,MemoryBudget.allocateMemory(names[i].length()*2+40),i++) names[i]=CommonUtil.readString(in);
			
			//0x02:字符关联数组
			String[][] stringLists=new String[in.readShort()][];
			
			for(int i=0;i<stringLists.length;i++)
			{
				//读取长度
				short size=in.readShort();
				
				memSize=memSize+size*2;
				
				MemoryBudget.allocateMemory(size*2);
				
				String[] list=new String[size];
				
				// Each entry is a short index into names; an index outside names raises an
				// exception that is reported as a load failure.
				for(int j=0;j<list.length;list[j++]=names[in.readShort()]);
				
				stringLists[i]=list;
			}
			
			//0x03:整数关联数组
			int[][] intLists=new int[in.readShort()][];
					
			for(int i=0;i<intLists.length;i++)
			{
				//读取长度
				short size=in.readShort();
				
				memSize=memSize+size*4;
				
				MemoryBudget.allocateMemory(size*4);
				
				int[] list=new int[size];
				
				for(int j=0;j<list.length;list[j++]=in.readInt());
				
				intLists[i]=list;
			}
			
			//0x04:短整数关联数组
			short[][] shortLists=new short[in.readShort()][];
			
			for(int i=0;i<shortLists.length;i++)
			{
				short size=in.readShort();
                                                                          
				memSize=memSize+size*2;
				
				MemoryBudget.allocateMemory(size*2);
				
				short[] list=new short[size];
				for(int j=0;j<size;list[j++]=in.readShort());
				shortLists[i]=list;
			}
			
			in.close();
			
			MemoryBudget.returnMemory(len*2);
			
			table.strings=strings;
			table.stringLists=stringLists;
			table.intLists=intLists;
			table.shortLists=shortLists;
			table.resourceName=resourceName;
			table.memSize=memSize;
		}
		catch(Exception exc)
		{
			// Any read, decode or index failure surfaces as EngineException code 1 naming the
			// resource.
			throw new EngineException(1,"Don't load "+resourceName);
		}
		
		return table;
	}
	
	public String[] strings;
	public String[][] stringLists;
	public int[][] intLists;
	public short[][] shortLists;
	
	private String resourceName;
	private int memSize;
	
	@Override
	public int getSize()
	{
		return memSize;
	}
	
	//脚本未被载入时才允许回收
	@Override
	public boolean isEvictable()
	{
		return !ScriptInterpreter.isLoaded(resourceName);
	}
	
	@Override
	public void release()
	{
		strings=null;
		stringLists=null;
		intLists=null;
		shortLists=null;
		
		MemoryBudget.returnMemory(memSize);
		 
		memSize=0;
	}
	
	/**
	 * True only for a String equal to resourceName, since String.equals rejects other types.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return resourceName.equals(obj);
	}
}
