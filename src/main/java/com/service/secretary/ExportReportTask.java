/*
 * Runnable that exports the congregation total card's report as an xlsx workbook and passes the
 * file to the shared export flow. It first needs write permission on the export target. It then
 * writes a title row and a header row with column widths, one row for each category that
 * qualifies, and a totals row. A report count and an averages table follow, before the workbook is
 * saved and the export is completed with a notification. Any Error or Exception is passed to
 * ErrorReporter instead of escaping run.
 */
package com.service.secretary;

import android.app.Activity;
import android.net.Uri;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;

import data.Workbook;
import file.export.FileHelper;
import app.export.ServiceLauncher;
import util.ErrorReporter;

public class ExportReportTask implements Runnable
{
	public final CardReportCongregationTotal card;

	public ExportReportTask(CardReportCongregationTotal card)
	{
		this.card = card;
	}
	
	@Override
	public void run()
	{
		try
		{
			FileHelper.DocumentFile destination = FileHelper.getExportXlsTarget(card.activity);
			// When ensurePermission returns false, nothing is built or saved. The request code
			// 6429 is passed along with the call.
			if (destination.ensurePermission(card.activity, 6429))
			{
				String title = DateUtils.formatDate(card.context, card.data.date, true);
				
				Workbook workbook = new Workbook();
				Workbook.Sheet sheet = workbook.addSheet();
				
				sheet.addTitleRow(title);

				String[] headers = new String[] 
				{ 
					"",
					card.activity.getString(2131624441),
					card.activity.getString(2131624429),
					card.activity.getString(2131624465),
					card.activity.getString(2131624339),
					card.activity.getString(2131624444),
					card.activity.getString(2131624399),
				};
				
				// Each width belongs to the header at the same index, and the loop reads widths[i]
				// for every header. Both arrays must therefore keep the same length, 7.
				float[] widths = new float[]
				{
					19.2f,
					6.4f,
					10.4f,
					10.4f,
					8.8f,
					10.4f,
					10.4f,
				};
				
				Workbook.CellFormat headerFormat = sheet.getHeaderStyle();
				// The header sits at row index 3, so the category rows start at 4 and each one
				// takes the next row.
				Workbook.Sheet.Row headerRow = sheet.getOrCreateRow(3);
				for(int i = 0; i < headers.length; i++)
				{
					float width = widths[i];
					sheet.addNextColumn(width);
					
					headerRow.addString(i, headers[i]).style = headerFormat;
				}
				
				com.service.secretary.PublisherDatabase.ReportBundle report = card.loadReport();
				com.service.secretary.PublisherDatabase.ChartMode[] modes = new com.service.secretary.PublisherDatabase.ChartMode[] {report.publishers, report.pioneerAux, report.pioneerReg, report.pioneerSpe, report.deaf };
	            for(com.service.secretary.PublisherDatabase.ChartMode chartData : modes)
	            {
	            	// Null categories are skipped. A category is written if it has at least one
	            	// report or is not active.
	            	if ((chartData != null) && ((chartData.reportCount > 0) || !chartData.active))
	            	{
						headerRow = sheet.getOrCreateRow(headerRow.index + 1);
						int column = 0;

						headerRow.addString(column, chartData.label);
						column++;
					
						headerRow.addInteger(column, chartData.reportCount);
						column++;
	
						headerRow.addInteger(column, chartData.placementsTotal);
						column++;

						headerRow.addInteger(column, chartData.videosTotal);
						column++;

						// Hours are written as formatted text rather than as a number, so the
						// totals row cannot sum this column.
						headerRow.addString(column, chartData.hours.format(card.activity));
						column++;

						headerRow.addInteger(column, chartData.returnVisitCount);
						column++;

						headerRow.addInteger(column, chartData.bibleStudies);
						column++;
	            	}
	            }

				//
				// Report totals
				//
				
				Workbook.CellFormat totalsFormat = sheet.getTitleStyle();
				// The totals row follows the last category row directly. For example, with
				// categories at rows 4 to 6 the totals land on row 7, and each formula covers rows
				// 4 to 6 (row 4 being the first data row).
				int row = headerRow.index + 1;
				
				headerRow = sheet.getOrCreateRow(row);
				
				headerRow.addString(0, card.activity.getString(2131624671)).style = totalsFormat;

				headerRow.addSumFormula(1, 4, headerRow.index - 1).style = totalsFormat;
				headerRow.addSumFormula(2, 4, headerRow.index - 1).style = totalsFormat;
				headerRow.addSumFormula(3, 4, headerRow.index - 1).style = totalsFormat;

				// Because the hours column holds text, the total hours come from the card's own
				// data instead of from a formula.
				headerRow.addString(4, card.data.hours.format(card.activity)).style = totalsFormat;

				headerRow.addSumFormula(5, 4, headerRow.index - 1).style = totalsFormat;
				headerRow.addSumFormula(6, 4, headerRow.index - 1).style = totalsFormat;
				
				//
				// Average
				//
				
				headerRow = sheet.getOrCreateRow(headerRow.index + 2);
				// This row is placed two rows below the totals, leaving one blank row between
				// them. Column 1 holds the card's report count.
				headerRow.addString(0, card.activity.getString(2131624434)); 
				headerRow.addInteger(1, card.report.count);
				
				// The average header reuses the column titles from the third column on
				headers[0] = card.context.getString(2131624487);
				// Column 1 is blanked because the averages rows below write nothing there; their
				// values start at column 2.
				headers[1] = "";
				// Leaves two blank rows before the averages header row.
				headerRow = sheet.getOrCreateRow(headerRow.index + 3);
				for(int i = 0; i < headers.length; i++)
				{
					headerRow.addString(i, headers[i]).style = headerFormat;
				}
				
				Workbook.CellFormat cellFormat = sheet.addCellFormat();
				// Averages use a one-decimal number format.
				cellFormat.numFormat = sheet.addNumberFormat("0.0");
				
				// The congregation total is added as the last averages row. Any category whose
				// toAverages returns null gets no row.
				PublisherDatabase.ChartMode[] averageModes = new PublisherDatabase.ChartMode[] {report.publishers, report.pioneerAux, report.pioneerReg, report.pioneerSpe, report.deaf, card.report.total };
	            for(PublisherDatabase.ChartMode chartData : averageModes)
	            {
	            	PublisherDatabase.ReportSummary summary = chartData.toAverages();
	            	if (summary != null)
	            	{
						headerRow = sheet.getOrCreateRow(headerRow.index + 1);

						headerRow.addString(0, summary.label);
						headerRow.addNumber(2, summary.placements).style = cellFormat;
						headerRow.addNumber(3, summary.videos).style = cellFormat;
						headerRow.addString(4, summary.hours.format(card.activity));
						headerRow.addNumber(5, summary.returnVisits).style = cellFormat;
						headerRow.addNumber(6, summary.bibleStudies).style = cellFormat;
	            	}
	            }
	            
	            //
	            // Save
	            //
	            
				Uri exportUri = destination.saveXlsx(card.activity, workbook, title);
				// A null Uri means nothing was saved, so no export is completed and no
				// notification is created.
				if (exportUri != null)
				{
					FileHelper.ExportAction action = FileHelper.ExportAction.Export;
					Activity activity = card.activity;
					String category = activity.getString(2131624671);
					// The offset is 500000 + year * 100 + month. Since month stays below 100, each
					// year and month pair gets its own value before it is combined with the card's
					// groupId.
					int notificationId = DialogUtils.makeNotificationId(card.groupId, 500000 + (card.data.date.year * 100) + card.data.date.month);
					ServiceLauncher.registerSecretaryTab(card.activity);
					FileHelper.completeExport(action, exportUri, activity, category, title, notificationId, R.drawable.ic_group_white_24px, null, "secretary");
				}
			}
		}
		catch (Error e)
		{
			// Errors are caught as well as Exceptions, so a failure during the export is reported
			// and the task ends without throwing.
			ErrorReporter.reportError(e, card.activity);
		}
		catch (Exception e)
		{
			ErrorReporter.reportException(e, card.activity);
		}
	}
}
