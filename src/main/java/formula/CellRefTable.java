/*
 * Keeps a jagged grid as a list of rows, each row a list of cells. x, and the single index of Add,
 * getRow and setRow, picks the row; y picks the column. Writers grow rows and columns on demand
 * and pad new columns with null, so rows can differ in length. Reads outside the stored area
 * return null, an empty list or 0 instead of throwing.
 */
package formula;

import java.util.ArrayList;

public class CellRefTable<E> {
	
	private ArrayList<ArrayList<E>> array;
	
	public CellRefTable(){
		array = new ArrayList<ArrayList<E>>();
	}
	private void ensureCapacity(int pos){
		array.ensureCapacity(pos);
	}
	private void ensureCapacity(int x, int y){
		if(x < 0){
			return;
		}
		ensureCapacity(x);
		while(x >= getRowCount()){
			array.add(new ArrayList<E>());
		}
		array.get(x).ensureCapacity(y);
	}
	/**
	 * Appends the element to row y, adding missing rows first.
	 * @param element
	 * @param y
	 */
	public void Add(E element, int y){
		if(y < 0){
			return;
		}
		ensureCapacity(y);
		while(y >= getRowCount()){
			array.add(new ArrayList<E>());
		}
		array.get(y).add(element);
	}
	
	
	/**
	 * Sets the element at (x, y), padding missing rows and columns with empty entries.
	 * @param x
	 * @param y
	 * @param element
	 */
	public void put(int x, int y, E element){
		if(x < 0 || y < 0){
			return;
		}
		if(this.getRowCount() < 1+x){//If row x doesn't exist yet
			this.fillWithRows(x);
		}
		if(this.getColumnCount(x) < 1+y){
			this.fillRowWithCols(x, y);
		}
		
		array.get(x).set(y, element);
	}
	
	private void fillRowWithCols(int x, int y) {
		if(x < 0 || y < 0){
			return;
		}
		// Appends nulls until the row holds y+1 cells and leaves existing cells untouched. For
		// example, a 2-cell row with y 4 gets three nulls and reaches 5 cells.
		int idx = array.get(x).size()-1;
		for(int i=0;i<=y;i++){
			if(i > idx){
				array.get(x).add(null);
			}
		}
		
	}

	private void fillWithRows(int x) {
		if(x < 0){
			return;
		}
		int idx = array.size()-1;
		for(int i=0;i<=x;i++){
			if(i > idx){
				array.add(new ArrayList<E>());
			}
		}
	}

	public E get(int x, int y){
		if(x < 0 || y < 0 || x >= array.size() || y >= array.get(x).size()){
			return null;
		}
		return array.get(x).get(y);
	}
	
	/**
	 * An out-of-range row gives a fresh empty list, so edits to it are not stored. An existing row
	 * is the stored list itself, so edits to it change the grid.
	 */
	public ArrayList<E> getRow(int row){
		if(row < 0 || row >= array.size()){
			return new ArrayList<E>();
		}
		return array.get(row);
	}
	
	public void setRow(int row, ArrayList<E> list){
		if(this.getRowCount() < 1+row){//If row doesn't exist yet
			this.fillWithRows(row);
		}
		array.set(row, list);
		
	}
	
	public void set(int x, int y, E element){
		if(x < 0 || y < 0){
			return;
		}
		ensureCapacity(x, y);
		fillRowWithCols(x, y);
		array.get(x).set(y, element);
	}
	
	public void remove (int x, int y){
		if(x < 0 || y < 0){
			return;
		}else
			array.get(x).set(y, null);
	}
	
	public boolean contains(E element){
		for(int i = 0; i<array.size();i++){
			if(array.get(i).contains(element)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gives overall row numbers
	 * @return
	 */
	public int getRowCount(){
		return array.size();
	}
	
	/**
	 * Scans from the last row upward and returns the index of the first row found whose cell in
	 * that column is non-null. This is an index, not a count, and 0 comes back both for a hit in
	 * row 0 and for no hit at all.
	 */
	public int getRowCountInColumn(int columnNumber){
		for(int i = array.size()-1; i >= 0;i--){
			if(array.get(i) != null 
			&& array.get(i).size() >= columnNumber+1
			&& array.get(i).get(columnNumber)!=null){
				return i;
			}
		}
		return 0;
	}
	
	public int getColumnCount(int row){
		if(row < 0 || row >= array.size()){
			return 0;
		}
		return array.get(row).size();
	}
	
}
