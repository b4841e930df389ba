package torrotor.module;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreeTableCellRenderer;

import torrotor.res.ResImg3D;
import vallanix.tools.CadCamCaseFactory;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import sellemex.cadcam.CadCamOrder;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class ImgCadCamModule extends JPanel implements ICadCamServices, IRxImagingModule 
{
    boolean m_scanLicReserved    = false;
    boolean m_designLicReserved = false;
    boolean m_millingLicReserved = false;
    boolean m_millingLicensed = false;
		
	IRxApplication m_App;
	Img3DModule m_3DModule;
	private CPatient m_patient;
	DefaultMutableTreeNode m_root;
	TreeTableCellRenderer m_ttcr;     
    JTreeTable m_jtt;
		
	private boolean checkCadcamMillingLicense() 
	{	
		boolean okToLaunch = false;
		boolean millingLicenseOk = false;
				
		// Option for enabling PlanCad Easy milling also for expired licenses
		boolean enableCADCAMforExpiredLicenses = m_App.isFeatureLicensed(57);
				
		String licExpiredTxt = "";
		String licWillExpireText = "";
		// feature 58: PlanCad Easy milling
		int daysMilling = getDaysToExpire(58);
				
		if(m_millingLicensed) 
		{
		    RxLogWriter.LOG.debug("Img3DModule:checkCadcamMillingLicense:license days:"+daysMilling);
		    millingLicenseOk = true;
		           
		    if(daysMilling <= 0) 
		    {
		        licExpiredTxt = "PlanCad Easy 'Milling' License has Expired";
		        millingLicenseOk = false;

		        if(enableCADCAMforExpiredLicenses)
		            millingLicenseOk = true;
		    } 
		    else if(daysMilling <= 30) 
		          licWillExpireText += "PlanCad Easy 'Milling' License days left: " + daysMilling ;
				        
		}
				 
		if(!licExpiredTxt.isEmpty())
		    JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, licExpiredTxt, JOptionPane.ERROR_MESSAGE);
		       
		if(!licWillExpireText.isEmpty())
		    JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, "<html>" + licWillExpireText + "</html>", JOptionPane.WARNING_MESSAGE);
				
		if(millingLicenseOk)
		    m_millingLicReserved = m_App.acquireLicensedFeature(58);
				
		if(m_millingLicReserved)				
		    okToLaunch = true;
		else
		{
		    okToLaunch = false;
		    releaseLicenses();
		}		
				
		RxLogWriter.LOG.info("m_millingLicReserved" + m_millingLicReserved + "; okToLaunch:" + okToLaunch);
				
		return okToLaunch;
	}
	
	@Override
	public void releaseLicenses()
	{
	    // feature codes: 31 scan, 32 design, 58 milling
	    if(m_scanLicReserved)	 {
	        m_App.releaseLicensedFeature(31);
	        m_scanLicReserved = false;
	    }
	    
	    
	    if(m_designLicReserved) {
	        m_App.releaseLicensedFeature(32); 
	        m_designLicReserved = false;
	    }
	    if(m_millingLicReserved) {
            m_App.releaseLicensedFeature(58); 
            m_millingLicReserved = false;
	    }
	}
	
	@Override
	public void updateCaseList()
	{	    
	    Thread updateThread = new Thread() {
	        
                @Override
                public void run() 
                {	           
                   LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
                   LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
	           
                   // case images: type 9, subtype 130
                   ImageInfo imageInfo = new ImageInfo();
                   imageInfo.setPatientID(m_patient.getPersonID());
                   imageInfo.setImageType(9);
                   imageInfo.setImageSubType(130);
	           
		   try 
		   {
                       caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
		   } 
		   catch(RemoteException e) 
		   {
			   RxLogWriter.LOG.catching(e);
		   } 
		   catch(Exception e) 
		   {
			   RxLogWriter.LOG.catching(e);
		   }
	   
		   if(RxTools.isMacOS())
		   {
		      try 
		      {
		          Thread.sleep(200);
		      } 
		      catch(InterruptedException e1) 
		      {
		          RxLogWriter.LOG.error(e1);
		      }
		   }

		   // STL images: type 8, subtype 0
		   imageInfo.setImageType(8);
                   imageInfo.setImageSubType(0);       
			   
		   try 
		   {
		       stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
		   } 
		   catch(RemoteException e) 
		   {
		        RxLogWriter.LOG.catching(e);
		   } 
		   catch(Exception e) 
		   {
			   RxLogWriter.LOG.catching(e);
		   }
	   
		   if(RxTools.isMacOS()) 
		   {
	              try 
	              {	       
	                  Thread.sleep(200);
	              } 
	              catch(InterruptedException e1) 
	              {
	                	 RxLogWriter.LOG.error(e1);
	              }
		   }

		   // sort STL images in hash map: key is stl's parent, value is a list of all children of parent

		   HashMap<Integer, ArrayList<CImage>> stlCImagesPerCaseCimage = new HashMap<Integer, ArrayList<CImage>>();
		   for(ImageInfo imInfo : caseImageInfos)
		           stlCImagesPerCaseCimage.put(imInfo.getImageID(), new ArrayList<CImage>());	   

		   for(ImageInfo imInfo : stlImageInfos) 
		   {	       
	               CImage stlIm = null;  
	           
	               try 
	               {
	            	   stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
	               } 
                       catch(RemoteException e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       } 
                       catch(Exception e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       }
			
                       if(stlIm != null) 
                       {
                           // attribute 625 holds the parent case image id
                           ImageAttrib parentAttrib = stlIm.getAttrib(625);
                           if(parentAttrib != null) 
                           {
                               int parentImageId = parentAttrib.getIntValue();
                               if(!stlCImagesPerCaseCimage.containsKey(parentImageId))								
                                   continue;					
	
                               stlCImagesPerCaseCimage.get(parentImageId).add(stlIm);
                           }
                       }
		   }

		   m_root.removeAllChildren();		   
		   TreePath[] paths = m_ttcr.getSelectionPaths();
		   if(paths != null && paths.length > 0)
		        m_ttcr.removeSelectionPaths(paths);

		   for(ImageInfo imInfo : caseImageInfos) 
		   {
		       CImage caseIm = null;  
	               
		       try 
		       {
	                   caseIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
	               } 
                       catch(RemoteException e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       } 
                       catch(Exception e) 
                       {
                           RxLogWriter.LOG.catching(e);
                       }
	           
		       if(caseIm != null) 
		       {		           
	        	   String caseName = caseIm.getStringAttrib(1101);
	        	   if(caseName == null || caseName.isEmpty()) 
	        	       caseName = Integer.toString(caseIm.getImageID());
	        	   
                           // node kinds: 1 case, 2 STL, 4 order data
                           CadCamCaseTreeNode caseNode = new CadCamCaseTreeNode(caseName, caseIm, 1);
	        	   
	                   if(stlCImagesPerCaseCimage.containsKey(caseIm.getImageID())) 
	                   {
		                   ArrayList<CImage> childCimages = stlCImagesPerCaseCimage.get(caseIm.getImageID());
		                   for(CImage childIm : childCimages) 
		                   {
			                   String childCaseName = childIm.getStringAttrib(2);
			                   if(childCaseName == null || childCaseName.isEmpty()) 
			                       childCaseName = Integer.toString(childIm.getImageID());
			                   
	                                   CadCamCaseTreeNode childNode = new CadCamCaseTreeNode(childCaseName, childIm, 2);
			                   caseNode.add(childNode);
		                   }
		                   caseNode.setStlChildCimages(childCimages);
	                   }
	                   
			  	try 
			  	{
				  	ArrayList<CImage> xmlBinCimages = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_App.getImagingProxy(), caseIm,  140);
		    
			  		for(CImage xmlBinCimage : xmlBinCimages) 
			  		{
			  			byte[] orderObjXml = fetchRelatedCImageBinaryData(xmlBinCimage);
			  			CadCamOrder cadCamOrder = populateOrderObjFromXml(orderObjXml);
			  		
			  			if(cadCamOrder != null) 
			  			{
			  				CadCamCaseTreeNode childNode = new CadCamCaseTreeNode(cadCamOrder.getOrderName(), xmlBinCimage, 4);
	        	        childNode.addOrderObject(0, cadCamOrder);
			                        caseNode.add(childNode);
	                   	       }
  	                   }
				} 
			  	catch(RemoteException e) 
			  	{
	                    RxLogWriter.LOG.catching(e);
	               } 
			  	catch(Exception e) 
			  	{
	                    RxLogWriter.LOG.catching(e);
	               }
			    
	               m_root.add(caseNode);
		       }
		   }
		   
		   SwingUtilities.invokeLater(new Runnable() 
		   {
               @Override
               public void run() 
               {
                   m_jtt.updateUI();
               } 
		   });
                }
                
 	    };
 	    
 	    if(m_patient != null)
 	        updateThread.start();
	}
	
	private void clearCaseList() 
	{
            try 
            {
                m_root.removeAllChildren();
                
                TreePath[] paths = m_ttcr.getSelectionPaths();
                if(paths != null && paths.length > 0)
                    m_ttcr.removeSelectionPaths(paths);
                
                SwingUtilities.invokeLater(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        m_jtt.updateUI();
                    } 
                });
            } 
            catch(Exception e) 
            {
                RxLogWriter.LOG.catching(e);
            }
	}
			
	class CadCamCasesXML 
	{	
            ArrayList<CadCamCase> cases;
			
            CadCamCasesXML()
            {
                this.cases = new ArrayList<CadCamCase>();
            }
			
            public ArrayList<CadCamCase> getCases()
            {
                return cases;
            }
			
            public void setCases(ArrayList<CadCamCase> cases)
            {
                this.cases = cases;
            }

        public void addCase(CadCamCase newCase) 
        {
            cases.add(newCase);
        }
		
        @Override
        public String toString()
        {
            String xmlString = "";
            
            xmlString += "<CadCamCasesXML>\n";
            xmlString += "<Cases>\n";
            
            for(CadCamCase caseXml : cases) 
            {
                xmlString += caseXml.toString();
            }
            
            xmlString += "</Cases>\n";
            xmlString += "</CadCamCasesXML>\n";
            
            return xmlString;
        }
    }
        	
    class CadCamCase 
    {
        ArrayList<CadCamSTL> STLs;
        int imageId;
        String caseDescription;
		
        CadCamCase()
        {
            this.STLs = new ArrayList<CadCamSTL>();
        }
		
        public ArrayList<CadCamSTL> getSTLs() 
        {
            return STLs;
        }

        public void setSTLs(ArrayList<CadCamSTL> sTLs) 
        {
            STLs = sTLs;
        }
		
        public void addSTL(CadCamSTL newSTL) 
        {
        	STLs.add(newSTL);
        }

        public int getImageId() 
        {
            return imageId;
        }

        public void setImageId(int imageId) 
        {
            this.imageId = imageId;
        }

        public String getCaseDescription() 
        {
            return caseDescription;
        }
		
        public void setCaseDescription(String caseDescription) 
        {
            this.caseDescription = caseDescription;
        }

        @Override
        public String toString()
        {
            String xmlString = "";
            
            xmlString += "<Case>\n";
            xmlString += "<ImageId value=\"" + imageId + "\"/>\n";
            xmlString += "<Description value=\"" + caseDescription + "\"/>\n";
            xmlString += "<STLs>\n";
            
            for(CadCamSTL caseSTL : STLs) 
            {
                xmlString += caseSTL.toString();
            }
            
            xmlString += "</STLs>\n";
            xmlString += "</Case>\n";
            
            return xmlString;
        }
    }
	
    class CadCamSTL 
    {
        int imageId;
        String stlDescription;
		
        public int getImageId() 
        {
            return imageId;
        }

        public void setImageId(int imageId) 
        {
            this.imageId = imageId;
        }

        public String getStlDescription() 
        {
            return stlDescription;
        }

        public void setStlDescription(String stlDescription) 
        {
            this.stlDescription = stlDescription;
        }

        @Override
        public String toString()
        {
            String xmlString = "";
            
            xmlString += "<STL>\n";
            xmlString += "<ImageId value=\"" + imageId + "\"/>\n";
            xmlString += "<Description value=\"" + stlDescription + "\"/>\n";
            xmlString += "</STL>\n";
            
            return xmlString;
        }
    }
    
    @Override
    public String generateCadCamCasesXmlString(int patientId, int imageId)
    {
        CadCamCasesXML casesXmlObj = new CadCamCasesXML();
        LinkedList<ImageInfo> caseImageInfos = new LinkedList<ImageInfo>();
        LinkedList<ImageInfo> stlImageInfos = new LinkedList<ImageInfo>();
        
        // case images: type 9, subtype 130
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setPatientID(patientId);
        imageInfo.setImageType(9);
        imageInfo.setImageSubType(130);	
        
        if(imageId > 0)
        {
            imageInfo.setImageID(imageId);
        }
        
        try 
        {
            caseImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
        } 
        catch(RemoteException e) 
        {
            RxLogWriter.LOG.catching(e);
        } 
        catch(Exception e) 
        {
            RxLogWriter.LOG.catching(e);
        }
        
        if(RxTools.isMacOS())
        {
            try 
            {
                Thread.sleep(200);
            } 
            catch(InterruptedException e1) 
            {
                RxLogWriter.LOG.error(e1);
            }
        }

         // STL images: type 8, subtype 0, any image id
         imageInfo.setImageType(8);
         imageInfo.setImageSubType(0);
         imageInfo.setImageID(0); 
                
        try 
        {
            stlImageInfos = m_App.getImagingProxy().getImageInfos(imageInfo);
        } 
        catch(RemoteException e) 
        {
            RxLogWriter.LOG.catching(e);
        } 
        catch(Exception e) 
        {
            RxLogWriter.LOG.catching(e);
        }
	   
        if(RxTools.isMacOS()) 
        {
            try 
            {	       
                Thread.sleep(200);
            } 
            catch(InterruptedException e1) 
            {
                RxLogWriter.LOG.error(e1);
            }
        }

        // sort STL images in hash map: 
        // key is stl's parent image id, 
        // value is a list of all children of parent

        HashMap<Integer, ArrayList<CImage>> stlCImagesPerCaseCimage = new HashMap<Integer, ArrayList<CImage>>();
        for(ImageInfo imInfo : caseImageInfos)
            stlCImagesPerCaseCimage.put(imInfo.getImageID(), new ArrayList<CImage>());	   

        for(ImageInfo imInfo : stlImageInfos) 
        {	       
            CImage stlIm = null;  

            try 
            {
                stlIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
            } 
            catch(RemoteException e) 
            {
                RxLogWriter.LOG.catching(e);
            } 
            catch(Exception e) 
            {
                RxLogWriter.LOG.catching(e);
            }

            if(stlIm != null) 
            {
                ImageAttrib parentAttrib = stlIm.getAttrib(625);
                if(parentAttrib != null) 
                {
                    int parentImageId = parentAttrib.getIntValue();
                    if(!stlCImagesPerCaseCimage.containsKey(parentImageId))								
                        continue;					

                    stlCImagesPerCaseCimage.get(parentImageId).add(stlIm);
                }
            }
        }

        for(ImageInfo imInfo : caseImageInfos) 
        {
            CImage caseIm = null;  

            try 
            {
                caseIm = m_App.getImagingProxy().getCImage(imInfo, false, false);
            } 
            catch(RemoteException e) 
            {
                RxLogWriter.LOG.catching(e);
            } 
            catch(Exception e) 
            {
                RxLogWriter.LOG.catching(e);
            }

            if(caseIm != null) 
            {
                CadCamCase caseXmlObj = new CadCamCase();
                ArrayList<CadCamSTL> STLs = new ArrayList<CadCamSTL>();
                
                String caseName = caseIm.getStringAttrib(1101);

                if(caseName == null || caseName.isEmpty()) 
                    caseName = Integer.toString(caseIm.getImageID());

                if(stlCImagesPerCaseCimage.containsKey(caseIm.getImageID())) 
                {
                    ArrayList<CImage> childCimages = stlCImagesPerCaseCimage.get(caseIm.getImageID());
                    for(CImage childIm : childCimages) 
                    {
                        String childCaseName = childIm.getStringAttrib(2);
                        if(childCaseName == null || childCaseName.isEmpty()) 
                            childCaseName = Integer.toString(childIm.getImageID());
                                    
                        CadCamSTL caseXmlSTL = new CadCamSTL();
                        caseXmlSTL.setImageId(childIm.getImageID());
                        caseXmlSTL.setStlDescription(childCaseName);
                        
                        STLs.add(caseXmlSTL);
                    }
                }

                caseXmlObj.setImageId(caseIm.getImageID()) ;
                caseXmlObj.setCaseDescription(caseName);
                caseXmlObj.setSTLs(STLs);                
                casesXmlObj.addCase(caseXmlObj);
            }
        }
        
        ArrayList<CadCamCase> cases = casesXmlObj.getCases();
        if(cases != null && !cases.isEmpty()) 
        {
            return casesXmlObj.toString();
        } 
        
        return null;
    }
    
    public CadCamOrder populateOrderObjFromXml(byte[] orderObjXml) 
    {
        if(orderObjXml == null || orderObjXml.length == 0) 
        {
            return null;
        }

        InputStream orderXMLStream = new ByteArrayInputStream(orderObjXml);
        CadCamOrder cadCamOrder = null;
                
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(orderXMLStream));
              
        try 
        {
           Object obj = null;
           
           try 
           {
               obj = decoder.readObject();
                            
               if(obj != null && obj.getClass().equals(CadCamOrder.class)) 
               {
                   cadCamOrder = (CadCamOrder)obj;
               }
            } 
            catch (ArrayIndexOutOfBoundsException aioobe) 
            {
               RxLogWriter.LOG.debug("No more objects in case XML: " + aioobe.getMessage());
            }
        } 
        catch (NoSuchElementException nse) 
        {
            RxLogWriter.LOG.info("NoSuchElementException, propably due to xml read or decryption error");
        } 
        catch (Exception e) 
        {
            RxLogWriter.LOG.info("ERROR populating order obj content");
            RxLogWriter.LOG.catching(e);
        } 
        finally 
        {
            try 
            {
               if(decoder != null) 
               {
                   decoder.close();
               }
               
               if(orderXMLStream != null) 
               {
                   orderXMLStream.close();
               }
            } 
            catch (IOException e) 
            {
               RxLogWriter.LOG.catching(e);
            }
        }
                
        return cadCamOrder;
    }

    @Override
    public void addToCaseList(CImage caseImage, LinkedList<CImage> importedSTLs) 
    {
        ensure3DModuleInited();
        
        LinkedList<ImageInfo> new3DImageList = new LinkedList<ImageInfo>();
        
        for (CImage image : importedSTLs) 
        {
            ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
            new3DImageList.add(imageInfo);
        }

        if(m_3DModule.m_CTImages != null) 
            new3DImageList.addAll(m_3DModule.m_CTImages);
        
        boolean resetCurrentImage = false;
        m_3DModule.setImageList(new3DImageList, false, resetCurrentImage);

        updateCaseList();
    }
    
    @Override
    public void exitModule() 
    {
    }
    
    public void frameMoved() 
    {
    }
}
