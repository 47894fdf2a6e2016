/*
 * Writes a list of row maps to a CSV file encoded as GB2312. The header comes from the values of
 * rowMapper in insertion order, while each body row writes its own map's values in that map's
 * iteration order, so columns line up only when rows iterate like rowMapper. Every field is
 * quoted, with inner quotes doubled, and exceptions are printed rather than thrown.
 */
package com.dorteren.cn31360.util;

import com.dorteren.cn31360.Global;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CsvUtils {
	
	/**
	 * Like the ComUtil paths, this is fixed at class load from Global.getDataPath().
	 */
	public static final String CSV_PATH = Global.getDataPath()+"csv/";

    /**
     * 创建CSV文件 
     */
    public static File createCSVFile(List exportData,LinkedHashMap rowMapper, String outPutPath,String filename) {

        File csvFile = null;
        BufferedWriter csvWtriter = null;
        try { 
            // outPutPath and filename are joined by plain concatenation, so outPutPath needs its
            // own trailing separator, as CSV_PATH has.
            csvFile = new File(outPutPath +filename);          
            csvFile.getParentFile().mkdirs();
            // An existing file is deleted and recreated, so no old content survives.
            if(csvFile.exists())
            	csvFile.delete();
            csvFile.createNewFile();
            
            // 以GB2312编码写入
            csvWtriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(csvFile), "GB2312"),1024);     
            
            // 表头
            Iterator propertyIterator = rowMapper.entrySet().iterator();            
            while(propertyIterator.hasNext()) {
                Map.Entry propertyEntry = (Map.Entry) propertyIterator.next(); 
                // Only rowMapper's values are written, never its keys. For example, the value He
                // said "hi" becomes "He said ""hi""". A null value makes toString throw, and the
                // catch then leaves a partly written file.
                csvWtriter.write("\"" + propertyEntry.getValue().toString().replace("\"", "\"\"") + "\"");              
                if (propertyIterator.hasNext()) {
                    csvWtriter.write(",");
                }
            }       

            csvWtriter.newLine();
            
            // body
            // 写内容          
            Iterator iterator = exportData.iterator();            
            while (iterator.hasNext()) {               
            	// Each element must be a Map; its keys are ignored and rowMapper is not consulted
            	// for body rows.
            	Map row = (Map) iterator.next();                    
                    
                    Iterator propertyIterator1 = row.entrySet().iterator();
                    while(propertyIterator1.hasNext()) {
                        Map.Entry propertyEntry = (Map.Entry) propertyIterator1.next(); 
                        csvWtriter.write("\"" + propertyEntry.getValue().toString().replace("\"", "\"\"") + "\"");              
                        if (propertyIterator1.hasNext()) {
                            csvWtriter.write(",");
                        }
                    }
                    // A newline goes only between rows, so the file ends without a trailing line
                    // break.
                    if(iterator.hasNext()){
                        csvWtriter.newLine();
                    }                 
            }     
            csvWtriter.flush();

        } catch (Exception e) {
            e.printStackTrace();           
        } finally{
            try{
                if (csvWtriter != null) {
                    csvWtriter.close();
                }
            }catch(IOException e) {
                e.printStackTrace();
            }
        }      
        // The File is returned even when an exception stopped the write part way through.
        return csvFile;
    }
}
