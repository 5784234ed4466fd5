/*
 * Base for export jobs run through Callable: the constructor stores the context and output path,
 * and call runs the subclass's doTask and packs either its returned path or any thrown Throwable
 * into an AsyncResult, so call hands errors back instead of throwing them.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.IContext;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * 用于执行导出的耗时的工作；
 * 是平台中导出功能的核心组件；
 */
public abstract class ExportTask implements Callable<AsyncResult<String>>{
    protected IContext  context;
    protected String outputFilePath;

    public ExportTask(IContext context, String outputFilePath){
        this.context = context;
        this.outputFilePath = outputFilePath;
    }

    public static String getOutputFolderName(){
        return null;
    }

    /**
     * 确保文件夹存在，如果不存在，则自动新建
     * @param path 是包含文件所在文件夹或文件本身的路径
     */
    public static void confirmFolder(String path) {  
        // A path that does not yet exist is treated as a file, so only its parent folders are
        // made.
        File file = new File(path);
        if(!file.isDirectory()) {
            file = file.getParentFile();
        }
        if(!file.exists()){
            file.mkdirs();
        }
    } 

    @Override
    public AsyncResult<String> call(){
        AsyncResult<String> result = new AsyncResult<String>();
        try{
            String resultPath = doTask();
            result.setValue(resultPath);
        }catch(Throwable e){
            result.setErr(e);
        }
        return result;
    }

    public abstract String doTask();
}
