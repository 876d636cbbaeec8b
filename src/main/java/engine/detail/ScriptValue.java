/*
 * Represents a dynamically typed script value (null, boolean, number, string, object, array or
 * reference) together with the unary and binary operators applied to it. A type code selects how
 * intValue and payload are read. Each setter switches the type and resets the fields the new type
 * does not use. applyUnary and applyBinary update the left operand in place, while resolve,
 * setElement and append give array access.
 */
package engine.detail;

import common.CommonUtil;
import common.LinkedDeque;
import common.ObjectList;
import engine.EngineException;

public final class ScriptValue
{
	/**
	 * Type codes as typeName names them: 0 null, 1 boolean, 2 number, 3 string, 5 array, 6
	 * reference; setObject sets 4.
	 */
	private int type;
	/**
	 * Holds 0 or 1 for a boolean and the value itself for a number. For arrays, resolve reads it
	 * as an index into the struct index list, with -1 meaning none is bound.
	 */
	private int intValue;
	/**
	 * A String, an ObjectList, a referenced ScriptValue or any object, depending on type.
	 */
	private Object payload;
	
	//初始化成null
	public ScriptValue()
	{
	}
	
	//初始化成数字
	public ScriptValue(int number)
	{
		setNumber(number);
	}
	
	//初始化成集合
	public ScriptValue(ObjectList list)
	{
		setArray(list);
	}
	
	//复制
	public ScriptValue(ScriptValue value)
	{
		copyFrom(value);
	}
	
	//初始化成字符串
	public ScriptValue(String string)
	{
		setString(string);
	}
	
	//::操作符字符串转换
    private static String operatorSymbol(int n)
	{
		// Codes 12 and 15 both print as "-": 12 is binary minus and 15 is unary negation.
		String operator;
		
		switch(n)
		{
			case 8:
			operator="||";
			break;
			
			case 9:
			operator="&&";
			break;
			
			case 10:
			operator="!";
			break;
			
			case 4:
			operator="==";
			break;
			
			case 7:
			operator="!=";
			break;
			
			case 2:
			operator=">";
			break;
			
			case 3:
			operator="<";
			break;
			
			case 6:
			operator=">=";
			break;
			
			case 5:
			operator="<=";
			break;
			
			case 11:
			operator="+";
			break;
			
			case 12:
			case 15:
			operator="-";
			break;
			
			case 13:
			operator="*";
			break;
			
			case 14:
			operator="/";
			break;
			
			case 16:
			operator="%";
			break;
			
			case 17:
			operator="|";
			break;
			
			case 18:
			operator="&";
			break;
			
			case 19:
			operator="<<";
			break;
			
			case 20:
			operator=">>";
			break;
			
			default:
			operator="unknow";
		}
		
		return operator;
	}
	
	//转换数组字符串
	private String arrayToString()
	{
		StringBuffer buffer=new StringBuffer();
		
		buffer.append('[');
		
		ObjectList list=(ObjectList)this.payload;
		int length=list.size();
		
		for(int i=0;i<length;i++)
		{
			buffer.append(list.get(i).toString());
			if(i<(length-1))
			buffer.append(',');
		}
		
		buffer.append(']');
		
		return buffer.toString();
	}
	
	//转换成参数字符串
	private String argsToString()
	{
		StringBuffer buffer=new StringBuffer();
		
		buffer.append('(');
		
		LinkedDeque params=(LinkedDeque)this.payload;
		int length=params.size();
		
		for(int i=0;i<length;i++)
		{
			buffer.append(params.get(i).toString());
			if(i<(length-1))
			buffer.append(',');
		}
		
		buffer.append(')');
		
		return buffer.toString();
	}
	
	//引用解析
	public ScriptValue resolve(ScriptValue nameValue,ObjectList indexes)
	{
		// Only arrays resolve; other types give null. A string name is looked up in the NameIndex
		// this value is bound to through intValue, so a binding must exist first or
		// EngineException code 4 is thrown. Any other name uses its number directly, and an index
		// past the end gives null.
		ScriptValue value;
		
		if(type!=5)
		value=null;
		else
		{
			ObjectList array=(ObjectList)payload;
			int index;
			
			if(nameValue.type==3)
			{
				//取得绑定的结构索引
				index=intValue;
				
				if(index<0)
				throw new EngineException(4,"No yet bind struct :"+nameValue.getString());
				
				NameIndex nindex=(NameIndex)indexes.get(index);
				
				index=nindex.indexOf((String)nameValue.payload);
			}
			else
			index=nameValue.intValue;
			
			value=index>=array.size()?null:(ScriptValue)array.get(index);
		}
		
		return value;
	}
	
	//一元操作
	public void applyUnary(int operator)
	{
		// ! flips a boolean and turns null into true, and operator 15 negates a number; any other
		// pairing throws EngineException code 3.
		if(operator==10&&type==1)
		intValue=intValue!=0?0:1;
		else
		if(operator==10&&type==0)
		{
			//尝试!nil操作
			type=1;
			intValue=1;
		}
		else
		if(operator==15&&type==2)
        intValue=-intValue;
		else
		throw new EngineException(3,"Invalid operation "+operatorSymbol(operator));
	}
	
	//设置集合
	public void setArray(ObjectList array)
	{
		if(array==null)
		setNull();
		else
		{
            // An existing array keeps its intValue, so a bound struct index survives replacing the
            // list.
            if(type!=5)
			{
				type=5;
				intValue=-1;
			}
			payload=array;
		}
	}
	
	//复制
	public void copyFrom(ScriptValue value)
	{
		// Copies the fields, so the payload object is shared rather than duplicated; null input
		// sets null.
		if(value!=null)
		{
			this.type=value.type;
			this.intValue=value.intValue;
			this.payload=value.payload;
		}
		else
		setNull();
	}
	
	//两元操作
	public void applyBinary(ScriptValue value,int operator)
	{
		// Cases are tried in this order: boolean logic, then number arithmetic and ordering
		// (ordering turns the result into a boolean), then equality for any pair, then a null left
		// operand, then a null right operand, then + as string concatenation. Anything else throws
		// EngineException code 3.
		if(this.type==1&&value.type==1)
		{
			switch(operator)
			{
				case 8:		// ||
				intValue=intValue!=0||value.intValue!=0?1:0;
				return;
				
				case 9:		// &&
				intValue=intValue!=0&&value.intValue!=0?1:0;
				return;
			}
		}
		
		if(this.type==2&&value.type==2)
		{
			switch(operator)
			{
				case 11:	// +
				intValue+=value.intValue;
				return;
				
				case 12:	// -
				intValue-=value.intValue;
				return;
				
				case 13:	// *
				intValue*=value.intValue;
				return;
				
				case 14:	// /
				// A zero divisor throws ArithmeticException, as Java integer division and
				// remainder do.
				intValue/=value.intValue;
				return;
				
				case 16:	// %
				intValue%=value.intValue;
				return;
				
				case 17:	// |
				intValue|=value.intValue;
				return;
				
				case 18:	// &
				intValue&=value.intValue;
				return;
				
				case 19:	// <<
				intValue<<=value.intValue;
				return;
				
				case 20:	// >>
				intValue>>=value.intValue;
				return;
				
				case 6:		// >=
				type=1;
				intValue=intValue<value.intValue?0:1;
				return;
				
				case 2:		// >
				type=1;
				intValue=intValue<=value.intValue?0:1;
				return;
				
				case 5:		// <=
				type=1;
				intValue=intValue>value.intValue?0:1;
				return;
				
				case 3:		// <
				type=1;
				intValue=intValue>=value.intValue?0:1;
				return;
			}
		}
		
		if(operator==4||operator==7)
		{
			//相等比较
			boolean isTrue=false;
			
			// Values of different types are never equal, so 1 == true gives false.
			if(this.type==value.type)
			{
				//类型相同才比较
				switch(this.type)
				{
					default:
					isTrue=this.payload.equals(value.payload);
					break;
					
					case 0:
					//null==null
					isTrue=true;
					break;
					
					case 1:
					case 2:
					isTrue=this.intValue==value.intValue;
					break;
				}
			}
			if(operator==7)
			{
				//转化成不等
				isTrue=!isTrue;
			}
			
			this.type=1;
			this.intValue=isTrue?1:0;
			
			return;
		}
		
		//nil值操作列表
		if(this.type==0)
		{
			// With null on the left, || and arithmetic yield the right operand, so null + 5 gives
			// 5; && and ordering give false.
			switch(operator)
			{
				case 8:		// ||
				copyFrom(value);
				return;
				
				case 9:		// &&
				case 2:		// >
				case 6:		// >=
				case 3:		// <
				case 5:		// <=
				setBoolean(false);
				return;
				
				case 12:	// -
				case 11:	// +
				case 13:	// *
				case 14:	// /
				case 16:	// %
				copyFrom(value);
				return;
			}	
		}
		//检测有没有nil
		if(value.type==0)
		{
			// With null on the right, operators not listed leave this value unchanged, so 5 + null
			// stays 5.
			switch(operator)
			{
				case 9:		// &&
				case 2:		// >
				case 6:		// >=
				case 3:		// <
				case 5:		// <=
				//与nil比较结果为false
				setBoolean(false);
				return;
			}
		}
		else
		{
			// Any + not handled above concatenates the text forms: 5 + "x" gives "5x" and true + 1
			// gives "true1".
			if(operator==11)
			{
				//拼接字符串
				setString(toString()+value.toString());
				return;
			}
			
			String message="Invalid operation: "+typeName()+" "+operatorSymbol(operator)+" "+value.typeName()+"";
			throw new EngineException(3,message);
		}
	}
	
	//设置键值
	public void setElement(ScriptValue index,ScriptValue value)
	{
		if(type!=5)
		{
			type=5;
			intValue=-1;
			payload=new ObjectList();
		}
		
		ObjectList array=(ObjectList)payload;
		
		//自动填充空隙
		int missing=index.intValue-array.size();
		// Pads with null values until the index fits: size 2 and index 4 give missing 2, the loop
		// runs for 2, 1 and 0, and the size becomes 5. A non-array is first replaced by an empty
		// array.
		while(missing-->=0)
		array.add(new ScriptValue());
		
		ScriptValue cur=(ScriptValue)array.get(index.intValue);	
		
		// The slot's content is overwritten by copy and shares the source payload.
		cur.copyFrom(value);
	}
	
	//设置对象
	public void setObject(Object object)
	{
		if(object==null)
		setNull();
		else
		{
			if(type!=4)
			{
				type=4;
				intValue=0;
			}
			payload=object;
		}
	}
	
	//设置原值
	public void setString(String string)
	{
		if(string==null)
		{
			setNull();
		}
		else
		{
			if(type!=3)
			{
				type=3;
				intValue=0;
			}
			payload=string;
		}
	}
	
	//设置成逻辑
	public void setBoolean(boolean condition)
	{
		if(type!=1)
		{
			type=1;
			payload=null;
		}
		
		intValue=condition?1:0;
	}
	
	//转换成逻辑
	public boolean toBoolean()
	{
		boolean result;
		
		// Null counts as false; any type other than boolean or null throws EngineException code 2.
		if(type==1) result=intValue!=0;
		else
		if(type==0) result=false;
		else
		throw new EngineException(2,"Condition not boolean");
		
		return result;
	}
	
	//在末尾添加一项
	public ScriptValue append(ScriptValue value)
	{
		// Stores a copy, so later changes to the argument's type or number do not affect the
		// element; it returns the argument, not the stored copy.
		if(type!=5)
		{
			type=5;
			intValue=-1;
			payload=new ObjectList();
		}
		((ObjectList)payload).add(new ScriptValue(value));
		return value;
	}
	
	//在指定位置加入一项
	public ScriptValue putElement(ScriptValue index,ScriptValue value)
	{
		if(type!=5)
		{
			type=5;
			intValue=-1;
			payload=new ObjectList();
		}
		((ObjectList)payload).insert(index.intValue,new ScriptValue(value));
		return value;
	}
	
	//设置成数字
	public void setNumber(int number)
	{
		if(type!=2)
		{
			type=2;
			payload=null;
		}
		
		intValue=number;
	}
	
	//取得是否真
	public boolean isTrue()
	{
		// Unlike toBoolean, never throws: anything but a true boolean gives false.
		boolean result=true;
		
		if(type==1) result=intValue!=0;
		else
		result=false;
		
		return result;
	}
	
	//取得数字
	public int getNumber()
	{
		return intValue;
	}
	
	//取得键值
	public ScriptValue getElement(ScriptValue index)
	{
		ScriptValue value;
		
		if(type!=5) value=null;
		else
		{
			ObjectList array=(ObjectList)payload;
			value=(ScriptValue)array.removeAt(index.intValue);
		}
		
		return value;
	}
	
	//设置数组大小
	public void setArrayLength(int length)
	{
		if(type!=5)
		{
			type=5;
			payload=new ObjectList();
		}
		
		this.intValue=length;
	}
	
	//取得字符串
	public String getString()
	{
		return (String)payload;
	}
	
	//设置引用
	public void setReference(ScriptValue value)
	{
		// Collapses one level of nesting so references stay one level deep, and refuses to refer
		// to itself.
		if(type!=6) 
		{
			type=6;
			intValue=0;
		}
		
		//去除多余引用嵌套
		if(value.type==6) value=(ScriptValue)value.payload;
		
		//限制引用自身
		if(value==this) throw new EngineException(4,"Self refer error");
		
		payload=value;
	}
	
	//取得对象
	public Object asObject()
	{
		return payload;
	}
	
	//取得集合
	public ObjectList getArray()
	{
		if(this.type!=5)
		{
			this.type=5;
			payload=new ObjectList();
			intValue=-1;
		}
		
		return (ObjectList)payload;
	}
	
	//取消引用，转换成真身
	public ScriptValue deref()
	{
		ScriptValue value;
		
		if(this.type!=6) value=this;
		else
		value=(ScriptValue)payload;
		
		return value;
	}
	
	//取得长度
	public int length2()
	{
		int length;
		
		// Numbers report their digit count from CommonUtil.digitCount; types other than array,
		// number and string give 0.
		switch(this.type)
		{
			case 5:
			length=((ObjectList)this.payload).size();
			break;
			
			case 2:
			length=CommonUtil.digitCount(intValue);
			break;
			
			case 3:
			length=((String)payload).length();
			break;
			
			default:
			length=0;
		}
		
		return length;
	}
	
	//值类型
	public int getType()
	{
		return this.type;
	}
	
	//返回类型型字符串
    public String typeName()
	{
		String name;
		
		switch(this.type)
		{
			case 0:
			name="null";
			break;
			
			case 1:
			name="boolean";
			break;
			
			case 2:
			name="number";
			break;
			
			case 3:
			name="string";
			break;
			
			case 5:
			name="arrays";
			break;
			
			case 6:
			name="refers";
			break;
			
			default:
			name="object";
		}
		
		return name;
	}
	
	//置空
	public void setNull()
	{
		this.type=0;
		this.intValue=0;
		this.payload=null;
	}
	
	//转换字符串
	@Override
	public String toString()
	{
		String data="null";
		switch(this.type)
		{
			case 0:
			data="jsnull";
			break;
			
			case 1:
			data=intValue==0?"false":"true";
			break;
			
			case 2:
			data=String.valueOf(intValue);
			break;
			
			case 3:
			data=payload.toString();
			break;
			
			case 5:
			data=arrayToString();
			break;
			
			default:
			// Objects and references print their payload, and a LinkedDeque payload is shown as a
			// parenthesized list.
			data=payload instanceof LinkedDeque?argsToString():payload.toString();
		}
				
		return data;
	}
	
	//取得哈希码
	@Override
	public int hashCode()
	{
		int result;
		
		// Matches equals: booleans and numbers hash their intValue, null hashes to 0, and other
		// types hash their payload.
		switch(type)
		{
			default:
			result=payload.hashCode();
			break;
			
			case 1:
			case 2:
			result=intValue;
			break;
			
			case 0:
			result=0;
			break;
		}
 		
		return result;
	}
	
	//检测是否相等
	@Override
	public boolean equals(Object object)
	{
		boolean condition=true;

		if(this==object)
		condition=true;
		else
		if(object instanceof ScriptValue)
		{
			ScriptValue value=(ScriptValue)object;
			if(type!=value.type)
			condition=false;
			else
			{
				switch(type)
				{
					default:
					condition=payload.equals(value.payload);
					break;
					
					case 0:
					//null==null
					condition=true;
					break;
					
					case 1:
					case 2:
					condition=intValue==value.intValue;
					break;
				}
			}
		}
		else
		condition=false;	

		return condition;
	}
}
