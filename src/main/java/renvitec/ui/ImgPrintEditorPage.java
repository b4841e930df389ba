/*
 * Serializable holder for one print-editor page: its name, list of layouts, header/footer flags
 * and heights, page size and margins, orientation, page number and background colour. Each field
 * is public and has a getter and setter that read or write it directly, with no validation,
 * defaults or derived values. Fields left unset keep Java defaults: null references, false and
 * zero.
 */
package renvitec.ui;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

public class ImgPrintEditorPage implements Serializable{
	
	/**
	 * Keeping this fixed at 1 lets pages serialized earlier still be read; changing it makes Java
	 * reject those streams with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Because the fields are public, callers can skip the setters, and no value is checked, so
	 * negative margins or heights are stored as given.
	 */
	public String   m_Name;
	/**
	 * Null until setLayout is called or the field is assigned.
	 */
	public LinkedList<ImgPrintEditorLayout> m_Layout;
	public boolean  m_ShowHeader;
	public boolean  m_ShowFooter;
	public boolean  m_DICOMMode;
	public double   m_PageWidth;
	public double   m_PageHeight;
	public double   m_FooterHeight;
	public double   m_HeaderHeight;
	public double   m_TopMargin;
	public double   m_BottomMargin;
	public double   m_LeftMargin;
	public double   m_RightMargin;
	public int      m_Orientation;
	public int      m_PageSize;	
	public int      m_PageNumber;
	/**
	 * java.awt.Color is Serializable, so the background travels with the page when it is
	 * serialized.
	 */
	public Color    m_Background;
	
	public String getName() {
		return m_Name;
	}
	public void setName(String name) {
		this.m_Name = name;
	}
	/**
	 * Returns the stored list itself, so adding or removing entries changes this page's layout.
	 */
	public LinkedList<ImgPrintEditorLayout> getLayout() {
		return m_Layout;
	}
	/**
	 * Keeps the caller's list reference without copying it, so later changes made through that
	 * reference also show on the page.
	 */
	public void setLayout(LinkedList<ImgPrintEditorLayout> layout) {
		this.m_Layout = layout;
	}
	public boolean getShowHeader() {
		return m_ShowHeader;
	}
	public void setShowHeader(boolean showHeader) {
		this.m_ShowHeader = showHeader;
	}
	public boolean getShowFooter() {
		return m_ShowFooter;
	}
	public void setShowFooter(boolean showFooter) {
		this.m_ShowFooter = showFooter;
	}
	public boolean getDICOMMode() {
		return m_DICOMMode;
	}
	public void setDICOMMode(boolean DICOMMode) {
		this.m_DICOMMode = DICOMMode;
	}
	public double getPageWidth() {
		return m_PageWidth;
	}
	public void setPageWidth(double pageWidth) {
		this.m_PageWidth = pageWidth;
	}
	public double getPageHeight() {
		return m_PageHeight;
	}
	public void setPageHeight(double pageHeight) {
		this.m_PageHeight = pageHeight;
	}	
	
	public double getFooterHeight(){
		return m_FooterHeight;
	}
	
	public void setFooterHeight(double footerHeight){
		this.m_FooterHeight = footerHeight;
	}
	
	public double getHeaderHeight(){
		return m_HeaderHeight;
	}
	
	public void setHeaderHeight(double headerHeight){
		this.m_HeaderHeight = headerHeight;
	}
	
	public double getTopMargin(){
		return this.m_TopMargin;
	}
	
	public void setTopMargin(double topMargin){
		this.m_TopMargin = topMargin;
	}
	
	public double getBottomMargin(){
		return this.m_BottomMargin;
	}
	
	public void setBottomMargin(double bottomMargin){
		this.m_BottomMargin = bottomMargin;
	}
	
	public double getLeftMargin(){
		return this.m_LeftMargin;
	}
	
	public void setLeftMargin(double leftMargin){
		this.m_LeftMargin = leftMargin;
	}
	
	public double getRightMargin(){
		return this.m_RightMargin;
	}
	
	public void setRightMargin(double rightMargin){
		this.m_RightMargin = rightMargin;
	}
	
	public int getOrientation(){
		return this.m_Orientation;
	}
	
	public void setOrientation(int orientation){
		this.m_Orientation = orientation;
	}
	
	public int getPageSize(){
		return this.m_PageSize;
	}
	
	public void setPageSize(int pageSize){
		this.m_PageSize = pageSize;
	}
	public int getPageNumber(){
		return this.m_PageNumber;
	}
	
	public void setPageNumber(int pageNumber){
		this.m_PageNumber = pageNumber;
	}

	public Color getBackground(){
		return this.m_Background;
	}
	
	public void setBackground(Color background){
		this.m_Background = background;
	}
}
