/*
 * Exports a report to PDF: takes the report definition from the local context, prints it with
 * ReportPdfPrinter, and writes the bytes to the output path once its folder exists. Errors surface
 * as BicenterException, which ExportTask.call stores in the AsyncResult.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.frontend.IContext;
import com.dc.bicenter.frontend.report.freereport.pdf.ReportPdfPrinter;
import com.dc.bicenter.util.FileUtil;

/**
 * 用于执行导出pdf的耗时的工作
 */
public class ExportPdfTask extends ExportTask{
    /**
     * pdf的导出设置 <br/>
     */
    public ExportPdfTask(IContext context, String outputFilePath) {
        super(context, outputFilePath);
    }

    @Override
    public String doTask(){
        try{
            // 已模版生成报表定义
            ReportDefine tmplDefine = (ReportDefine)context.getAttribute("tmpleFile", IContext.ContextScope.local);
            ReportPdfPrinter printer = new ReportPdfPrinter(tmplDefine, context);

            // 开始生成pdf文档
            printer.print();

            // 将pdf写入文档
            byte[] bytes = printer.getContents();
            FileUtil.writeToFile(prepareOutputPath(), bytes);
        } catch (Throwable e) {
            if(e instanceof BicenterException){
                throw (BicenterException) e;
            }
            throw new BicenterException(e);
        }
        return null; // 导出操作完成
    }

    /**
     * 准备好导出的pdf文档输出路径；<br/>
     * 如果目录不存在，则自动生成
     */
    private String prepareOutputPath() {
        confirmFolder(outputFilePath);
        return outputFilePath;
    }

}
