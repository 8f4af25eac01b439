/*
 * Resolves the talent maps set up on a review activity and applies them to each review object's
 * dimension values, either checking those values or placing them in a map grid cell.
 * getTalentMapInfo reads the activity's talentmapentry rows, drops rows with no config JSON, and
 * packs each remaining row into a map keyed by the four KEY_ constants. Both public entry points
 * start from that list. Validation runs validateDimensionFormat, which sends each x and y value
 * through validateDimensionEffective to the score, percent or grade checker. Positioning runs
 * matchMapGridPositionInfo and getGridPositionName, which turn each axis value into a 1-based
 * scale bucket with getAxisValue and then look up the matching grid block; the class keeps no
 * instance state.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapRangeEnum;
import kd.tdc.oatr.common.constants.enums.MapValidateResultCode;

/**
 * 人才盘点评估人才地图服务类
 *
 */
public class ReviewTalentMapService {
	/**
	 * Keys of the per-map info maps built in getTalentMapInfo: the map id and the x and y
	 * dimension ids are stored as Long, and the config as a deserialized TalentMapConfigInfo.
	 * Every reader casts the value under each key back to that type.
	 */
	private static final String KEY_TALENT_MAP_INFO = "talentMapInfo";
	private static final String KEY_X_AXIS_DIM_ID = "xAxisDimId";
	private static final String KEY_Y_AXIS_DIM_ID = "yAxisDimId";
	private static final String KEY_MAP_ID = "mapId";

	/**
	 * 获取评估对象维度对应的人才地图栅格位置信息
	 *
	 * @param personDimensionData 评估维度数据
	 * @param activity            人才盘点活动
	 */
	public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData, DynamicObject activity) {
		// 获取人才盘点活动地图配置信息
		List<Map<String, Object>> talentMapInfo = getTalentMapInfo(activity);
		// 匹配评估对象维度数据对应的人才地图网格位置信息
		return matchMapGridPositionInfo(personDimensionData, talentMapInfo);
	}

	/**
	 * 维度校验接口
	 *
	 * @param personDimensionData 人员维度信息
	 * @param activity            活动单据对象
	 */
	public Map<String, Map<Long, Map<String, Object>>> validateDimensionData(Map<String, Map<Long, Object>> personDimensionData, DynamicObject activity) {
		// 获取人才盘点活动地图配置信息
		List<Map<String, Object>> talentMapInfo = getTalentMapInfo(activity);
		// 获取人才地图中维度的有效性校验明细
		return validateDimensionFormat(personDimensionData, talentMapInfo);
	}

	/**
	 * 获取人才地图中维度的有效性校验明细
	 *
	 * @param personDimensionData 个人数据评估维度数据
	 * @param talentMapInfo       人才盘点活动人才地图配置信息
	 */
	private Map<String, Map<Long, Map<String, Object>>> validateDimensionFormat(Map<String, Map<Long, Object>> personDimensionData,
																				List<Map<String, Object>> talentMapInfo) {
		// The result maps review object key to map id to a detail map. For each axis the detail
		// map holds the dimension id, the value type, a success flag and the result code. Every
		// map in talentMapInfo gets an entry for every review object.
		Map<String, Map<Long, Map<String, Object>>> validateResult = Maps.newHashMapWithExpectedSize(personDimensionData.size());
		for (Map.Entry<String, Map<Long, Object>> personDimEntry : personDimensionData.entrySet()) {
			String reviewObjKey = personDimEntry.getKey();
			Map<Long, Object> dimDataMap = personDimEntry.getValue();

			Map<Long, Map<String, Object>> mapValidateInfo = Maps.newHashMapWithExpectedSize(talentMapInfo.size());
			for (Map<String, Object> mapInfo : talentMapInfo) {
				Map<String, Object> dimValidateInfo = Maps.newHashMapWithExpectedSize(10);
				TalentMapConfigInfo mapConfigInfo = (TalentMapConfigInfo) mapInfo.get(KEY_TALENT_MAP_INFO);
				// x轴维度ID
				long xAxisDimId = (Long) mapInfo.get(KEY_X_AXIS_DIM_ID);
				// A dimension missing from this object's data reads as null, which
				// validateDimensionEffective reports as the EMPTY code.
				Object xAxisDimData = dimDataMap.get(xAxisDimId);
				AxisInfo axisInfo = mapConfigInfo.getxAxisInfo();
				String validateResultCode = validateDimensionEffective(xAxisDimData, axisInfo);
				dimValidateInfo.put("xDimId", xAxisDimId);
				dimValidateInfo.put("xDimValueType", axisInfo.getValueType().getType());
				// The flag is derived from the code, so it is true only when the code equals
				// SUCCESS.
				dimValidateInfo.put("xDimValidSuccess", MapValidateResultCode.SUCCESS.getCode().equals(validateResultCode));
				dimValidateInfo.put("xDimResultCode", validateResultCode);

				// y轴维度ID
				long yAxisDimId = (Long) mapInfo.get(KEY_Y_AXIS_DIM_ID);
				Object yAxisDimData = dimDataMap.get(yAxisDimId);
				axisInfo = mapConfigInfo.getyAxisInfo();
				validateResultCode = validateDimensionEffective(yAxisDimData, axisInfo);
				dimValidateInfo.put("yDimId", yAxisDimId);
				dimValidateInfo.put("yDimValueType", axisInfo.getValueType().getType());
				dimValidateInfo.put("yDimValidSuccess", MapValidateResultCode.SUCCESS.getCode().equals(validateResultCode));
				dimValidateInfo.put("yDimResultCode", validateResultCode);

				// 设置校验结果
				long mapId = (Long) mapInfo.get(KEY_MAP_ID);
				// Results are keyed by map id, so if two activity rows share an id, only the later
				// row's result is kept.
				mapValidateInfo.put(mapId, dimValidateInfo);
			}
			validateResult.put(reviewObjKey, mapValidateInfo);
		}

		return validateResult;
	}

	/**
	 * 校验维度值是否有效
	 */
	private String validateDimensionEffective(Object dimValueData, AxisInfo axisInfo) {
		// Stays SUCCESS unless a type checker returns a non-empty code. The checkers return "" on
		// pass, and a value type other than score, percent or grade passes once the value is
		// non-empty.
		String result = MapValidateResultCode.SUCCESS.getCode();

		// 1、为空校验
		if (dimValueData == null || HRStringUtils.isEmpty(dimValueData.toString())) {
			// 维度值为空
			return MapValidateResultCode.EMPTY.getCode();
		}

		String type = axisInfo.getValueType().getType();

		// 2、值类型：数字
		if (type.equals(MapAxisValueTypeEnum.SCORE.getValue())) {
			// 2.1、字符串格式校验
			String validCode = validScoreDimension(dimValueData, axisInfo);
			// An empty string from the checker means the value passed, so control falls through to
			// the remaining type tests.
			if (HRStringUtils.isNotEmpty(validCode)) {
				return validCode;
			}
		}

		// 3、值类型：百分比
		if (type.equals(MapAxisValueTypeEnum.PERCENT.getValue())) {
			// 3.1、字符串格式校验
			String validCode = validPercentDimension(dimValueData, axisInfo);
			if (HRStringUtils.isNotEmpty(validCode)) {
				return validCode;
			}
		}

		// 4、值类型：等级
		if (type.equals(MapAxisValueTypeEnum.GRADE.getValue())) {
			// 4.1、字符串格式校验
			String validCode = validGradeDimension(dimValueData, axisInfo);
			if (HRStringUtils.isNotEmpty(validCode)) {
				return validCode;
			}
		}

		return result;
	}

	/**
	 * 等级的字符串格式校验和取值范围校验
	 */
	private String validGradeDimension(Object dimValueData, AxisInfo axisInfo) {
		// The value is trimmed before matching, so " A " is compared as "A".
		String dimValue = dimValueData.toString().trim();
		// 不能超过100位
		int valueMaxLength = 100;
		if (dimValue.length() > valueMaxLength) {
			return MapValidateResultCode.OVER_LENGTH.getCode();
		}

		// 2、阶梯刻度校验
		String[] values = axisInfo.getDivideScale().getValues();
		// A blank scale entry makes every value out of range, whatever the input.
		if (Arrays.asList(values).contains("")) {
			// 刻度值存在空
			return MapValidateResultCode.OVER_RANGE.getCode();
		}

		boolean isMatch = false;
		for (String value : values) {
			// A scale entry may list several grades separated by commas. The parts are not
			// trimmed, so with the entry "A, B" the input "B" does not match (the part is " B").
			// The whole input "A,B" never matches a comma entry either, since only the split parts
			// are compared.
			if (!value.contains(",")) {
				if (value.equals(dimValue)) {
					isMatch = true;
					break;
				}
			} else {
				String[] mulValues = value.split(",");
				if (Arrays.asList(mulValues).contains(dimValue)) {
					isMatch = true;
					break;
				}
			}
		}

		if (!isMatch) {
			return MapValidateResultCode.OVER_RANGE.getCode();
		}

		// 校验通过，返回空串
		return "";
	}

	/**
	 * 百分比的字符串格式校验和取值范围校验
	 *
	 * @param dimValueData 维度值
	 * @param axisInfo     坐标轴配置
	 */
	private String validPercentDimension(Object dimValueData, AxisInfo axisInfo) {
		String dimValueStr = dimValueData.toString().trim();
		// 1、判断字符串是否包含百分号，如包含百分号，百分号需在最后一位
		if (dimValueStr.contains("%")) {
			// Only the first '%' is tested, so "5%%" fails here because its first '%' is not the
			// last character.
			if (dimValueStr.indexOf("%") != dimValueStr.length() - 1) {
				// 值类型为非数字，则提示不为百分数
				return MapValidateResultCode.NOT_PERCENTAGE.getCode();
			}
		} else {
			boolean isNumericStr = StringUtils.isNumeric(dimValueStr);
			if (!isNumericStr) {
				// 值类型为非数字，则提示不为百分数
				return MapValidateResultCode.NOT_PERCENTAGE.getCode();
			}
			// 转为百分数后的小数位数为原小数位数减2
			NumberFormat numberFormat = NumberFormat.getPercentInstance();
			// A bare number is read as a fraction and rewritten as a percent string in the default
			// locale's percent format with grouping off. It keeps its decimal count minus 2:
			// "0.125" gives ".125".length() - 3 = 1 digit, so "12.5%", and "12" gives "1200%".
			int scaleNum = 0;
			if (dimValueStr.contains(".")) {
				scaleNum = dimValueStr.substring(dimValueStr.indexOf(".")).length() - 3;
			}
			numberFormat.setGroupingUsed(false);
			numberFormat.setMaximumFractionDigits(scaleNum);
			dimValueStr = numberFormat.format(Double.parseDouble(dimValueStr));
		}

		// 1.1、百分号前的字符串应为纯数字
		String dimPercentValue = dimValueStr.replace("%", "");

		// After every '%' is removed, the rest must pass isNumeric.
		boolean isNumericStr = StringUtils.isNumeric(dimPercentValue);
		if (!isNumericStr) {
			// 值类型为非数字，则提示不为百分数
			return MapValidateResultCode.NOT_PERCENTAGE.getCode();
		}

		// 2、长度校验：除去小数点（.）整数和小数部分总长度不能超过23位
		String valueOnlyNumStr = dimPercentValue.replace(".", "");
		// Digits are counted without the point, so "12.34%" counts 4.
		if (valueOnlyNumStr.length() > 23) {
			return MapValidateResultCode.OVER_LENGTH.getCode();
		}

		// 3、精度校验: 小数部分不超过2位
		String[] splitNumber = dimPercentValue.split("\\.");
		// The percent number may have at most two decimals; "12.345%" gives OVER_SCALE.
		if (splitNumber.length == 2 && splitNumber[1].length() > 2) {
			return MapValidateResultCode.OVER_SCALE.getCode();
		}

		double dimValue = Double.parseDouble(dimPercentValue);
		// 4、阶梯刻度校验
		String range = axisInfo.getDivideScale().getRange();
		String[] values = axisInfo.getDivideScale().getValues();
		if (Arrays.asList(values).contains("")) {
			// 刻度值存在空
			return MapValidateResultCode.OVER_RANGE.getCode();
		}

		// Only the outer bounds are checked: 0 and the last scale entry with '%' removed. With
		// scale ["30%","70%","100%"], LEFT accepts 0 ≤ v < 100 and RIGHT accepts 0 < v ≤ 100. A
		// range value that matches neither enum skips the bound check and passes.
		double scaleLeftValue = 0D;
		// 刻度的最后一个值为比较值
		double scaleRightValue = Double.parseDouble(values[values.length - 1].replace("%", ""));
		if (range.equals(MapRangeEnum.LEFT.getValue())) {
			if (dimValue < scaleLeftValue || dimValue >= scaleRightValue) {
				return MapValidateResultCode.OVER_RANGE.getCode();
			}
		}

		if (range.equals(MapRangeEnum.RIGHT.getValue())) {
			if (dimValue <= scaleLeftValue || dimValue > scaleRightValue) {
				return MapValidateResultCode.OVER_RANGE.getCode();
			}
		}

		// 校验通过，返回空串
		return "";
	}

	/**
	 * 数字的字符串格式校验和取值范围校验
	 *
	 * @param dimValueData 维度值
	 * @param axisInfo     坐标轴配置
	 */
	private String validScoreDimension(Object dimValueData, AxisInfo axisInfo) {
		String dimValueStr = dimValueData.toString().trim();
		// 1、判断字符串是否包含百分号，百分号在最后
		if (dimValueStr.contains("%") && dimValueStr.indexOf("%") == dimValueStr.length() - 1) {
			NumberFormat numberFormat = NumberFormat.getPercentInstance();
			numberFormat.setGroupingUsed(false);
			try {
				Number number = numberFormat.parse(dimValueStr);
				// 转换百分比，计算值并四舍五入；例如 422% 等值4.22；'43%' 等值0.43
				int scaleNum = 2;
				// The rounding scale is 2 when there is no point. Otherwise it is the length of
				// the point and its digits plus 1, i.e. the decimals plus 2: "12.34%" gives
				// ".34".length() + 1 = 4, so 0.1234.
				if (dimValueStr.contains(".")) {
					// 获取 %号前的小数位数  +1 偏移转换百分比得出的值位数
					scaleNum = dimValueStr.substring(dimValueStr.indexOf("."), dimValueStr.indexOf("%")).length() + 1;
				}

				double dimValue = BigDecimal.valueOf(number.doubleValue())
						.setScale(scaleNum, RoundingMode.HALF_UP).doubleValue();
				// The rounded number replaces the string, so the length and precision checks below
				// see the converted value, not the typed text.
				dimValueStr = String.valueOf(dimValue);
			} catch (ParseException exp) {
				return MapValidateResultCode.NOT_NUMERIC.getCode();
			}
		} else {
			boolean isNumericStr = StringUtils.isNumeric(dimValueStr);
			if (!isNumericStr) {
				// 值类型为非数字，则提示不为数字
				return MapValidateResultCode.NOT_NUMERIC.getCode();
			}
		}

		// 2、长度校验：除去小数点（.）整数和小数部分总长度不能超过23位
		String valueOnlyNumStr = dimValueStr.replace(".", "");
		// The same 23-digit limit as for percent, counted without the point.
		if (valueOnlyNumStr.length() > 23) {
			return MapValidateResultCode.OVER_LENGTH.getCode();
		}

		// 3、精度校验: 小数部分不超过4位
		String[] splitNumber = dimValueStr.split("\\.");
		// A score may have at most four decimals. "1.23456" fails with OVER_SCALE, while "12.34%"
		// passes as 0.1234.
		if (splitNumber.length == 2 && splitNumber[1].length() > 4) {
			return MapValidateResultCode.OVER_SCALE.getCode();
		}

		double dimValue = Double.parseDouble(dimValueStr);

		// 4、阶梯刻度校验
		String range = axisInfo.getDivideScale().getRange();
		String[] values = axisInfo.getDivideScale().getValues();
		if (Arrays.asList(values).contains("")) {
			// 刻度值存在空
			return MapValidateResultCode.OVER_RANGE.getCode();
		}

		// The bounds are 0 and the last scale entry, parsed as a plain number with no '%'
		// stripping. LEFT and RIGHT keep the same inclusivity as in the percent check.
		double scaleLeftValue = 0D;
		// 刻度的最后一个值为比较值
		double scaleRightValue = Double.parseDouble(values[values.length - 1]);

		if (range.equals(MapRangeEnum.LEFT.getValue())) {
			if (dimValue < scaleLeftValue || dimValue >= scaleRightValue) {
				return MapValidateResultCode.OVER_RANGE.getCode();
			}
		}

		if (range.equals(MapRangeEnum.RIGHT.getValue())) {
			if (dimValue <= scaleLeftValue || dimValue > scaleRightValue) {
				return MapValidateResultCode.OVER_RANGE.getCode();
			}
		}

		// 校验通过，返回空串
		return "";
	}

	/**
	 * 匹配评估对象维度数据对应的人才地图网格位置信息
	 *
	 * @param personDimensionData 评估维度数据
	 * @param talentMapInfo       人才盘点活动人才地图配置信息
	 */
	private Map<String, Map<Long, String>> matchMapGridPositionInfo(Map<String, Map<Long, Object>> personDimensionData, List<Map<String, Object>> talentMapInfo) {
		// The result maps review object key to map id to position name. The name is "" whenever no
		// grid cell is found.
		Map<String, Map<Long, String>> gridPositionInfo = Maps.newHashMapWithExpectedSize(personDimensionData.size());
		for (Map.Entry<String, Map<Long, Object>> personDimEntry : personDimensionData.entrySet()) {
			String reviewObjKey = personDimEntry.getKey();
			Map<Long, Object> dimDataMap = personDimEntry.getValue();

			Map<Long, String> mapPositionInfo = Maps.newHashMapWithExpectedSize(talentMapInfo.size());
			for (Map<String, Object> mapInfo : talentMapInfo) {
				long mapId = (Long) mapInfo.get(KEY_MAP_ID);
				String positionName = getGridPositionName(dimDataMap, mapInfo);
				mapPositionInfo.put(mapId, positionName);
			}
			gridPositionInfo.put(reviewObjKey, mapPositionInfo);
		}

		return gridPositionInfo;
	}

	/**
	 * 根据网格地图配置数据，取得维度值对应的网格名称
	 *
	 * @param dimDataMap 维度ID和维度值的映射数据
	 * @param mapInfo    网格地图信息数据
	 */
	private String getGridPositionName(Map<Long, Object> dimDataMap, Map<String, Object> mapInfo) {
		String positionName = "";

		// getTalentMapInfo stores these as Long, and they are unboxed here.
		long xAxisDimId = (long) mapInfo.get(KEY_X_AXIS_DIM_ID);
		long yAxisDimId = (long) mapInfo.get(KEY_Y_AXIS_DIM_ID);

		// A zero id on either axis yields "" without reading any dimension data.
		if (xAxisDimId == 0L || yAxisDimId == 0L) {
			return positionName;
		}

		TalentMapConfigInfo mapConfigInfo = (TalentMapConfigInfo) mapInfo.get(KEY_TALENT_MAP_INFO);
		AxisInfo axisInfo = mapConfigInfo.getxAxisInfo();
		// 获取x轴维度的坐标
		Object xDimValueObj = dimDataMap.get(xAxisDimId);
		// -1 means the x value fits no scale bucket, so there can be no cell.
		int xValue = getAxisValue(xDimValueObj, axisInfo);

		// 评估对象没有维度值，返回空
		if (xValue == -1) {
			return positionName;
		}

		// 获取y轴的坐标
		Object yDimValueObj = dimDataMap.get(yAxisDimId);
		axisInfo = mapConfigInfo.getyAxisInfo();
		int yValue = getAxisValue(yDimValueObj, axisInfo);

		// 评估对象没有维度值，返回空
		if (yValue == -1) {
			return positionName;
		}

		// Grid numbers count 1-based row by row across the x axis. With 3 x scales, x = 2 and y =
		// 3 give (3 - 1) * 3 + 2 = 8.
		int xAxisScales = mapConfigInfo.getGridData().getxAxisScales();
		// 计算网格ID 从1开始
		int gridNumber = (yValue - 1) * xAxisScales + xValue;
		String gridNumberStr = String.valueOf(gridNumber);
		// 匹配栅格数据
		List<GridBlockInfo> gridBlocks = mapConfigInfo.getGridData().getGridBlocks();
		for (GridBlockInfo gridBlock : gridBlocks) {
			// The computed number is compared as a string with each block's number; if nothing
			// matches, the name stays "".
			if (gridBlock.getNumber().equals(gridNumberStr)) {
				// 匹配到对应的网格，名称为 网格自定义编号+"-"+"网格名称"。例如 1-新星
				positionName = gridBlock.getCustomNumber() + "-" + gridBlock.getName().getText();
				break;
			}
		}

		return positionName;
	}

	/**
	 * 根据维度值和刻度等信息，获取按刻度排序的排序号
	 *
	 * @param dimValueObj 维度值Bo对象
	 * @param axisInfo    坐标轴对象
	 * @return 刻度排序号，从1开始, 小于1，为无结果
	 */
	private int getAxisValue(Object dimValueObj, AxisInfo axisInfo) {
		// 1、校验维度值是否为空
		if (dimValueObj == null || HRStringUtils.isEmpty(dimValueObj.toString())) {
			// 维度值为空
			return -1;
		}

		// Returns the 1-based index of the first scale entry whose bucket holds the value. It
		// returns -1 for empty, unparsable, unmatched or unknown-type input.
		String dimValueStr = dimValueObj.toString().trim();
		String type = axisInfo.getValueType().getType();
		// 2、值类型：数字
		if (type.equals(MapAxisValueTypeEnum.SCORE.getValue())) {
			double dimValue;
			// Score input that fails isNumeric must contain '%' somewhere. Unlike
			// validScoreDimension, the position of the '%' is not checked here before parsing.
			if (!StringUtils.isNumeric(dimValueStr)) {
				// 2.1、不是纯数字，进行百分比格式判断
				if (!dimValueStr.contains("%")) {
					// 非百分比字符串，直接返回评估对象无结果
					return -1;
				}

				// 2.2、百分比字符转为数字
				NumberFormat numberFormat = NumberFormat.getPercentInstance();
				numberFormat.setGroupingUsed(false);
				try {
					Number number = numberFormat.parse(dimValueStr);
					// 转换百分比，计算值并四舍五入；例如 422% 等值4.22；'43%' 等值0.43
					int scaleNum = 2;
					// Same rounding as validScoreDimension: "43%" gives 0.43 and "12.34%" gives
					// 0.1234.
					if (dimValueStr.contains(".")) {
						// 获取 %号前的小数位数  +1 偏移转换百分比得出的值位数
						scaleNum = dimValueStr.substring(dimValueStr.indexOf("."), dimValueStr.indexOf("%")).length() + 1;
					}

					dimValue = BigDecimal.valueOf(number.doubleValue())
							.setScale(scaleNum, RoundingMode.HALF_UP).doubleValue();
				} catch (ParseException exp) {
					// 转换异常处理，直接返回评估对象无结果
					return -1;
				}
			} else {
				dimValue = Double.parseDouble(dimValueStr);
			}
			// 3、阶梯刻度校验
			String range = axisInfo.getDivideScale().getRange();
			String[] values = axisInfo.getDivideScale().getValues();
			if (Arrays.asList(values).contains("")) {
				// 刻度值存在空，直接返回评估对象无结果
				return -1;
			}

			// Buckets are tested in order. LEFT takes the first entry strictly above the value,
			// RIGHT the first entry at or above it. With scale [60,80,100], 80 maps to 3 under
			// LEFT and to 2 under RIGHT. A value ≥ 100 under LEFT, or > 100 under RIGHT, gives -1.
			// No lower bound of 0 applies here, so any value below the first entry lands in bucket
			// 1.
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// 获取刻度值
				double scaleValue = Double.parseDouble(value);
				if (range.equals(MapRangeEnum.LEFT.getValue())) {
					// 左闭右开
					if (dimValue < scaleValue) {
						return i + 1;
					}
				} else if (range.equals(MapRangeEnum.RIGHT.getValue())) {
					// 左开右闭
					if (dimValue <= scaleValue) {
						return i + 1;
					}
				}
			}

			// Also reached when the range is neither LEFT nor RIGHT, since no branch in the loop
			// can return.
			return -1;
		}

		// 3、值类型：百分比
		if (type.equals(MapAxisValueTypeEnum.PERCENT.getValue())) {
			double dimValue;
			// 3.1、判断字符串是否包含百分号
			if (dimValueStr.contains("%")) {
				// 3.2、去掉百分号后的字符串应为纯数字
				String dimPercentValue = dimValueStr.replace("%", "");


				// Every '%' is removed wherever it sits, and the rest must pass isNumeric.
				boolean isNumericStr = StringUtils.isNumeric(dimPercentValue);
				if (!isNumericStr) {
					// 值类型为非数字，直接返回评估对象无结果
					return -1;
				}
				dimValue = Double.parseDouble(dimPercentValue);
			} else {
				boolean isNumericStr = StringUtils.isNumeric(dimValueStr);
				if (!isNumericStr) {
					// 值类型为非数字，直接返回评估对象无结果
					return -1;
				}

				// A bare fraction is turned into a percent number so it can be compared against
				// the percent scale. The digit count is clamped at 0: "0.5" gives ".5".length() -
				// 3 = -1, clamped to 0, which formats as "50%" and compares as 50.
				NumberFormat numberFormat = NumberFormat.getPercentInstance();
				// 转为百分数后的小数位数为原小数位数减2，最少为0
				int scaleNum = 0;
				if (dimValueStr.contains(".")) {
					scaleNum = dimValueStr.substring(dimValueStr.indexOf(".")).length() - 3;
				}
				if (scaleNum < 0) {
					scaleNum = 0;
				}
				numberFormat.setMaximumFractionDigits(scaleNum);
				numberFormat.setGroupingUsed(false);
				String percentStr = numberFormat.format(Double.parseDouble(dimValueStr));
				String dimPercentValue = percentStr.replace("%", "");

				dimValue = Double.parseDouble(dimPercentValue);
			}

			// 4、阶梯刻度校验
			String range = axisInfo.getDivideScale().getRange();
			String[] values = axisInfo.getDivideScale().getValues();
			if (Arrays.asList(values).contains("")) {
				// 刻度值存在空，直接返回评估对象无结果
				return -1;
			}

			// Scale entries have '%' stripped, so "70%" and "70" compare alike; the bucket rule is
			// the same as for scores.
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// 刻度值去百分号
				String percentValue = value.replace("%", "");
				// 获取刻度值
				double scaleValue = Double.parseDouble(percentValue);

				if (range.equals(MapRangeEnum.LEFT.getValue())) {
					// 左闭右开
					if (dimValue < scaleValue) {
						return i + 1;
					}
				} else if (range.equals(MapRangeEnum.RIGHT.getValue())) {
					// 左开右闭
					if (dimValue <= scaleValue) {
						return i + 1;
					}
				}
			}
			return -1;
		}

		// 4、值类型：等级
		if (type.equals(MapAxisValueTypeEnum.GRADE.getValue())) {
			// 4.1、阶梯刻度校验
			String[] values = axisInfo.getDivideScale().getValues();
			// A blank scale entry means no grade can be placed.
			if (Arrays.asList(values).contains("")) {
				// 刻度值存在空
				return -1;
			}

			int index = -1;
			// Matching follows validGradeDimension: an exact match, with comma entries split but
			// not trimmed. The method returns the matched position plus 1. The 100-character limit
			// is not applied here.
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// 值匹配
				if (!value.contains(",")) {
					if (value.equals(dimValueStr)) {
						index = i;
						break;
					}
				} else {
					String[] mulValues = value.split(",");
					if (Arrays.asList(mulValues).contains(dimValueStr)) {
						index = i;
						break;
					}
				}
			}
			if (index == -1) {
				return index;
			}

			return index + 1;
		}

		// Value types other than score, percent and grade never get a position.
		return -1;
	}

	/**
	 * 获取人才盘点活动人才地图配置信息
	 *
	 * @param activity 人才盘点活动单据对象
	 * @return 人才地图配置信息
	 */
	private List<Map<String, Object>> getTalentMapInfo(DynamicObject activity) {
		// Each talentmapentry row is one talent map on the activity; its id and the ids of its two
		// axis dimensions come from HRDyObjectPropUtil.
		DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
		List<Map<String, Object>> talentMapInfoList = Lists.newArrayListWithExpectedSize(talentMapEntry.size());

		for (DynamicObject mapInfo : talentMapEntry) {
			long mapId = HRDyObjectPropUtil.getId(mapInfo);
			long xAxisDimId = HRDyObjectPropUtil.getId(mapInfo.getDynamicObject("xaxisdim"));
			long yAxisDimId = HRDyObjectPropUtil.getId(mapInfo.getDynamicObject("yaxisdim"));
			String mapConfigData = mapInfo.getString("talentmapconfig_tag");

			// Rows without config JSON are dropped, so they appear in neither the validation
			// result nor the position result.
			if (HRStringUtils.isEmpty(mapConfigData)) {
				continue;
			}

			// The config JSON is deserialized once per row here and shared by every review object
			// handled in the same call.
			TalentMapConfigInfo mapConfigInfo = SerializationUtils.fromJsonString(mapConfigData, TalentMapConfigInfo.class);

			Map<String, Object> talentMapInfo = Maps.newHashMapWithExpectedSize(10);
			talentMapInfo.put(KEY_MAP_ID, mapId);
			talentMapInfo.put(KEY_X_AXIS_DIM_ID, xAxisDimId);
			talentMapInfo.put(KEY_Y_AXIS_DIM_ID, yAxisDimId);
			talentMapInfo.put(KEY_TALENT_MAP_INFO, mapConfigInfo);
			talentMapInfoList.add(talentMapInfo);
		}

		return talentMapInfoList;
	}

	/**
	 * 获取盘点活动人才地图名称数据
	 *
	 * @param activity 人才盘点活动数据对象
	 */
	public Map<String, String> getTalentMapNameInfo(DynamicObject activity) {
		// Reads the same rows but ignores the config, so a row with no config still gets a name
		// when both axis names are set. The key is the map id as a string, and the value joins the
		// x and y dimension names with "+".
		DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
		Map<String, String> talentMapNameMap = Maps.newHashMapWithExpectedSize(talentMapEntry.size());

		for (DynamicObject mapInfo : talentMapEntry) {
			long mapId = HRDyObjectPropUtil.getId(mapInfo);
			String xAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("xaxisdim"));
			String yAxisDimName = HRDyObjectPropUtil.getName(mapInfo.getDynamicObject("yaxisdim"));

			if (HRStringUtils.isEmpty(xAxisDimName) || HRStringUtils.isEmpty(yAxisDimName)) {
				continue;
			}
			talentMapNameMap.put(String.valueOf(mapId), xAxisDimName + "+" + yAxisDimName);
		}

		return talentMapNameMap;
	}
}
