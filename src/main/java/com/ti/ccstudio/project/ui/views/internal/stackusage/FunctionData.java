/*
 * Holds one function's stack-usage record: its location, flags, stack size and the list of
 * functions it calls. A record can carry an annotation overlay: when the annotated flag is set and
 * an overlay record is attached, the getters for four of the flags, the stack size and the callees
 * read from the overlay, while the setters always write the record's own fields.
 * cloneWithAnnonation copies the effective values into a plain record for editing, cloneOriginal
 * copies the own fields to undo annotation, and isEqual compares own fields with another record's
 * effective values.
 */
package com.ti.ccstudio.project.ui.views.internal.stackusage;

import java.util.ArrayList;

import org.eclipse.swt.graphics.RGB;

public class FunctionData {
	
	/**
	 * A callee entry holding the called function's name and a call count; the equality checks in
	 * this class go by the name only.
	 */
	public static class FunctionPointer {
	    public String function = null;
	    public int calledTimes= 1;
        public FunctionPointer(String function, int calledTimes, FunctionData functionInfo) {
            this.function = function;
            this.calledTimes = calledTimes;
        }
        @Override
        protected FunctionPointer clone() {
            // The copy shares the name string and call count.
            return new FunctionPointer(this.function, this.calledTimes, null);
        }
	}
    
	public String function = null;
	public long address;
	public String file = null;
	public String line = null;
	public String producer;
	public long totalStackSpace;
	public RGB colour=null;
	public boolean expanded=false;
	/**
	 * Overlay switch; the overlay is used only when this is true and annotatedData is non-null, so
	 * either one alone leaves the own values in effect.
	 */
	private boolean annotated = false; 
	private FunctionData annotatedData = null;
	private boolean indirectCalls;
	private boolean isCombined;
	private boolean definitionSeen;
	private boolean hasStackUsageInfo;
	private boolean canOpenSourceFile;
	private long usedStackSpace;
	/**
	 * Default empty list for the no-argument constructor; the full constructor stores the given
	 * list as is, so the caller's list and this record share one object.
	 */
	private ArrayList<FunctionPointer> callee = new ArrayList<FunctionPointer>();
	private boolean hasCaller = false;
	
	public FunctionData(String function, String file, String line, boolean indirectCalls,
			boolean isCombined, boolean definitionSeen, boolean hasStackUsageInfo, boolean canOpenSourceFile, String producer, 
			long address, long usedSpace, ArrayList<FunctionPointer> callee) {
		this.function = function;
		this.address = address;
		this.file = file;
		this.line = line;
		this.indirectCalls = indirectCalls;
		this.isCombined = isCombined;
		this.definitionSeen = definitionSeen;
		this.hasStackUsageInfo = hasStackUsageInfo;
		this.canOpenSourceFile = canOpenSourceFile;
		this.producer = producer;
		this.usedStackSpace = usedSpace;
		this.callee = callee;
	}

	public FunctionData() {

	}
	
	/**
	 * Compares this object's own (loaded) values, without its annotation overlay, with the values
	 * the getters of the other return. Name, file, line and address are not compared.
	 */
	public boolean isEqual(FunctionData data) {
		// Example: if data is annotated with stack size 64 and this record's own size is 48, the
		// result is false even when everything else matches.
		if(usedStackSpace == data.getUsedStackSpace() &&
		indirectCalls == data.isIndirectCalls() &&
		isCombined == data.isCombined()&&
		definitionSeen == data.isDefinitionSeen() &&
		hasStackUsageInfo == data.isHasStackUsageInfo()&&
		canOpenSourceFile == data.isCanOpenSourceFile()&&
		isCalleeEqual(data.getCallee()))
		return true;
		return false;
	}

	/**
	 * Equal when both lists have the same length and each name here appears somewhere in the
	 * other; call counts and order are ignored. Example: [a, b] and [b, a] are equal, [a, b] and
	 * [a, c] are not.
	 */
	public boolean isCalleeEqual(ArrayList<FunctionPointer> callee) {
		if(this.callee.size() != callee.size()){
			return false;
		}
		for(FunctionPointer fp : this.callee) {
			boolean found = false;
			for(FunctionPointer fdata : callee) {
				if(fdata.function.equals(fp.function)) {
					found = true;
				}
			}
			if(!found)
				return false;
		}
		return true;
	}

	public boolean isIndirectCalls() {
		// Each overlaid getter calls the overlay's getter, not its field, so an overlay that is
		// itself annotated is followed further.
		if(isAnnotated() && annotatedData != null) {
			return annotatedData.isIndirectCalls();
		}
		return indirectCalls;
	}

	public void setIndirectCalls(boolean indirectCalls) {
		// Writes the own field; while an overlay is in effect the getter keeps returning the
		// overlay's value.
		this.indirectCalls = indirectCalls;
	}

	public boolean isCombined() {
		if(isAnnotated() && annotatedData != null) {
			return annotatedData.isCombined();
		}

		return isCombined;
	}

	public void setCombined(boolean isCombined) {
		this.isCombined = isCombined;
	}

	public boolean isDefinitionSeen() {
		if(isAnnotated() && annotatedData != null) {
			return annotatedData.isDefinitionSeen();
		}

		return definitionSeen;
	}

	public void setDefinitionSeen(boolean definitionSeen) {
		this.definitionSeen = definitionSeen;
	}

	public boolean isHasStackUsageInfo() {
		if(isAnnotated() && annotatedData != null) {
			return annotatedData.isHasStackUsageInfo();
		}
		return hasStackUsageInfo;
	}

	public boolean isCanOpenSourceFile() {
		return canOpenSourceFile;
	}

	public void setHasStackUsageInfo(boolean hasStackUsageInfo) {
		this.hasStackUsageInfo = hasStackUsageInfo;
	}

	public long getUsedStackSpace() {
		if(isAnnotated() && annotatedData != null) {
			return annotatedData.getUsedStackSpace();
		}
		return usedStackSpace;
	}

	public void setUsedStackSpace(long usedStackSpace) {
		this.usedStackSpace = usedStackSpace;
	}

	public boolean isAnnotated() {
		return annotated;
	}

	public void setAnnonated(boolean annonated) {
		this.annotated = annonated;
	}

	/**
	 * Attaching data has no effect on the getters until setAnnonated(true) is also called.
	 */
	public void setAnnotatedData(FunctionData annotatedData) {
		this.annotatedData = annotatedData;
	}

	public ArrayList<FunctionPointer> getCallee() {
		if(isAnnotated() && annotatedData != null) {
			// Returns the overlay's own list, not a copy, so changes to it change the overlay.
			return annotatedData.getCallee();
		}
		return callee;
	}

	public boolean isFunctionInAnnontated(String function) {
		// Reads the overlay's callees directly, with no annotated check, so an overlay must be
		// attached before calling; names are compared case-sensitively.
		for(FunctionPointer dataPointer : annotatedData.getCallee()) {
			if(function.equals(dataPointer.function)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isFunctionInOriginal(String function) {
		// Searches the own list only, ignoring any overlay.
		for(FunctionPointer dataPointer : callee) {
			if(function.equals(dataPointer.function)) {
				return true;
			}
		}
		return false;
	}
	
	public void setCallee(ArrayList<FunctionPointer> callee) {
		this.callee = callee;
	}
	
	public boolean isHasCaller() {
		return hasCaller;
	}

	public void setHasCaller(boolean hasCaller) {
		this.hasCaller = hasCaller;
	}
	
    /**
     * Folds the overlay into the copy: effective values become its own fields, and the copy is not
     * annotated. expanded stays false. Callee pointers are copied, so list
     * edits do not reach this object.
     */
    protected Object cloneWithAnnonation() {
        FunctionData returnVal = new FunctionData();
        returnVal.address = this.address;
        returnVal.colour = this.colour;
        returnVal.definitionSeen = this.isDefinitionSeen();
        returnVal.file = this.file;
        returnVal.function = this.function;        
        returnVal.hasStackUsageInfo = this.isHasStackUsageInfo();
        returnVal.indirectCalls = this.isIndirectCalls();
        returnVal.isCombined = this.isCombined();
        returnVal.line = this.line;
        returnVal.producer = this.producer;
        returnVal.totalStackSpace = this.totalStackSpace;
        returnVal.usedStackSpace = this.getUsedStackSpace();
        returnVal.canOpenSourceFile = this.canOpenSourceFile;
        returnVal.hasCaller = this.hasCaller;
        returnVal.annotated = false;
        returnVal.annotatedData = null;
        returnVal.callee = new ArrayList<FunctionData.FunctionPointer>();
        for(FunctionPointer f : this.getCallee())
            returnVal.callee.add(f.clone());
        return returnVal;
    }

    /**
     * Copies this object's own fields and bypasses the overlay, giving the values as they were
     * before annotation. expanded stays false.
     */
    protected Object cloneOriginal() {
        FunctionData returnVal = new FunctionData();
        returnVal.address = this.address;
        returnVal.colour = this.colour;
        returnVal.definitionSeen = this.definitionSeen;
        returnVal.file = this.file;
        returnVal.function = this.function;        
        returnVal.hasStackUsageInfo = this.hasStackUsageInfo;
        returnVal.indirectCalls = this.indirectCalls;
        returnVal.isCombined = this.isCombined;
        returnVal.line = this.line;
        returnVal.producer = this.producer;
        returnVal.totalStackSpace = this.totalStackSpace;
        returnVal.usedStackSpace = this.usedStackSpace;
        returnVal.canOpenSourceFile = this.canOpenSourceFile;
        returnVal.hasCaller = this.hasCaller;
        returnVal.annotated = false;
        returnVal.annotatedData = null;
        returnVal.callee = new ArrayList<FunctionPointer>();
        // Uses the own callee field directly; getCallee would return the overlay's list.
        for(FunctionPointer f : this.callee)
            returnVal.callee.add(f.clone());
        return returnVal;
    }

}
