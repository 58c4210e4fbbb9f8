package com.galridex.reader.entities;

import com.galridex.reader.models.AssessmentAnalyticsData;
import java.io.Serializable;

/**
 * Serializable report page of an assessment: its title ("Live Test Report" or "Practice Test
 * Report") and the analytics data shown under it.
 */
public class AssessmentReportEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String reportTitle;
    private AssessmentAnalyticsData reportData;

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public AssessmentAnalyticsData getReportData() {
        return reportData;
    }

    public void setReportData(AssessmentAnalyticsData reportData) {
        this.reportData = reportData;
    }
}
