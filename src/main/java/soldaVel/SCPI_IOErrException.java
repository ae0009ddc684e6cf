/*
 * Collects SCPI error strings; CheckSystError in SCPI_IO adds one per queued error and throws only
 * when at least one was added.
 */
package soldaVel;

import java.util.ArrayList;

public class SCPI_IOErrException extends Exception{
	private ArrayList<String> mErrList=new ArrayList<String>(1);

	public SCPI_IOErrException(){
		mErrList.clear();
	}

	public void Add(String err){
		mErrList.add(err);
	}

	public int Count(){
		return mErrList.size();
	}

	public String GetError(int index){
		if(index<Count())
			return mErrList.get(index);
		else
			return "";
	}

	@Override
	public String toString(){
		String s="";
		for(String str : mErrList)
			s+=str+", ";
		// With no errors the text is empty, not the class name.
		if(!s.isEmpty()){
			s=s.substring(0,s.length()-2);
			s=this.getClass().getName()+": "+s;
		}
		return s;
	}
}
