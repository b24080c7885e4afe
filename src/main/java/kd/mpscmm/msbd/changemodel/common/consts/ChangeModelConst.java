/*
 * Holds the field, entry and option key strings for the change model configuration. The keys fall
 * into groups for the source and target bills, field mappings, custom plugins, area filters,
 * business checks, bill types, revisable fields and write-back conditions. Several groups pair a
 * condition JSON key with a companion key ending in _tag, which the doc comments describe as
 * holding the current bill or source fields used by the filter. Code that reads or writes change
 * model data uses these constants in place of literal strings.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * CANREVISE has the same value as ChangeListConst.CANREVISE, so a field named canrevise on either
 * form matches both constants. VALIDISENABLE and VALIDDESC hold the plain keys isenable and desc,
 * which belong to the business check entry.
 */
public class ChangeModelConst {

	/**
	 * This is the only constant here without a doc comment. Its value is the string
	 * plat_changemodel, and it is the one key in these two constant classes that does not start
	 * with msbd_ or name a field.
	 */
	public static final String PLAT_CHANGEMODEL = "plat_changemodel";
	/**
	 * 源单
	 **/
	public static final String SRCBILL = "srcbill";
	/**
	 * 目标单
	 **/
	public static final String XBILL = "xbill";
	/**
	 * 变更类型
	 **/
	public static final String CHANGETYPE = "changetype";
	/**
	 * 单据更新方式
	 **/
	public static final String UPDATETYPE = "updatetype";
	/**
	 * 启用与停用
	 **/
	public static final String ENABLE = "enable";
	/**
	 * 名称
	 **/
	public static final String NAME = "mul_name";
	/**
	 * 生效操作类型
	 **/
	public static final String VALIDOPTYPE = "validoptype";
	/**
	 * 是否更新单据版本-对应单级更正无效
	 **/
	public static final String ISNOTUPDATEVERSION = "isnotupdateversion";
	/**
	 * 变更日志主表单据标识
	 **/
	public static final String XBILLLOG = "xbilllog";
	/**
	 * 单据转换实体单据体
	 **/
	public static final String MAPPINGENTITY = "mappingentity";
	/**
	 * 源单字段
	 **/

	public static final String SOURCEFIELD = "sourcefield";
	/**
	 * 源单字段名称
	 **/

	public static final String SOURCEFIELDNAME = "sourcefieldname";
	/**
	 * 目标单字段
	 **/

	public static final String TARGETFIELD = "targetfield";
	/**
	 * 目标字段名称
	 **/

	public static final String TARGETFIELDNAME = "targetfieldname";
	/**
	 * 清除源单转换后的字段
	 **/
	public static final String CLEARSOURCEFIELD = "clearsourcefield";
	/**
	 * 转换类型
	 **/
	public static final String CONVERTTYPE = "converttype";
	/**
	 * 汇总类型（自定义汇总规则）
	 **/
	public static final String SUMTYPE = "sumtype";
	/**
	 * 字段转换公式
	 **/
	public static final String FIELDFORMULA = "fieldformula";
	/**
	 * 字段转换公式描述
	 **/

	public static final String FIELDFORMULADESC = "fieldformuladesc";
	/**
	 * 拉单条件
	 **/

	public static final String DRAWFILTER = "drawfilter";
	/**
	 * 重拉条件
	 **/
	public static final String DRAWAGAINFILTER = "drawagainfilter";
	/**
	 * 是否在列表显示
	 **/
	public static final String CANDISPLAY = "candisplay";
	/**
	 * 控制单据是否允许变更
	 **/

	public static final String CANENABLE = "canenable";
	/**
	 * 控制是否允许自动回写
	 **/

	public static final String CANWRITEBACK = "canwriteback";
	/**
	 * 变更备份开关
	 **/
	public static final String CANLOG = "canlog";
	/**
	 * 自定义插件子单据体
	 **/
	public static final String PLUGINENTITY = "pluginentity";
	/**
	 * 插件启用
	 **/
	public static final String PLUGINENABLE = "pluginenable";
	/**
	 * 插件类型
	 **/
	public static final String PLUGINTYPE = "plugintype";
	/**
	 * 类名
	 **/
	public static final String CLASSNAME = "classname";
	/**
	 * 过滤条件json
	 **/
	public static final String PLUGINJSON = "pluginjson";
	/**
	 * 区域配置子单据体
	 **/
	public static final String AREAFILTER = "areafilter";
	/**
	 * 过滤条件json
	 **/
	public static final String AREACONDITIONJSON = "areaconditionjson";

	/**
	 * 过滤条件json中存放当前单据tag
	 **/
	public static final String AREACONDITIONJSON_TAG = "areaconditionjson_tag";
	/**
	 * 区域描述
	 **/
	public static final String AREACONDITIONDESC = "mul_areaconditiondesc";
	/**
	 * 业务校验子单据体
	 **/
	public static final String VALIDENTITY = "validentity";
	/**
	 * 过滤条件json
	 **/
	public static final String VALIDCONDITIONJSON = "validconditionjson";

	/**
	 * 过滤条件json中存放当前单据tag
	 **/
	public static final String VALIDCONDITIONJSON_TAG = "validconditionjson_tag";
	/**
	 * 是否启用
	 **/
	public static final String VALIDISENABLE = "isenable";
	/**
	 * 备注
	 **/
	public static final String VALIDDESC = "desc";
	/**
	 * 变更子单据体
	 **/
	public static final String BILLTYPEENTITY = "billtypeentity";
	/**
	 * 单据类型源单
	 **/
	public static final String SRCBILLTYPE = "srcbilltype";
	/**
	 * 变更传递方式
	 **/
	public static final String PUSHTYPE = "pushtype";
	/**
	 * 单据类型目标单
	 **/

	public static final String XBILLTYPE = "xbilltype";

	/**
	 * 按钮-保存 标识 处理一些保存完成之后的操作
	 */
	public static final String OP_SAVE = "save";

	/**
	 * 字段子单据体
	 **/
	public static final String REVISEFIELDS = "revisefields";
	/**
	 * 修正字段
	 **/
	public static final String REVISEFIELD = "revisefield";
	/**
	 * 修正字段名称
	 **/
	public static final String REVISEFIELDNAME = "revisefieldname";
	/**
	 * 允许更正
	 **/
	public static final String CANREVISE = "canrevise";
	/**
	 * 允许更正日志
	 **/
	public static final String CANREVISELOG = "canreviselog";
	/**
	 * 是否保存一单多更变更源单 ID
	 */
	public static final String SRCBILLID = "srcbillid";
	/**
	 * 误差自动回写到源单
	 */
	public static final String ISWRITEBACK = "iswriteback";
	/**
	 * 过滤条件
	 */
	public static final String WBCONDITION = "wbcondition";
	/**
	 * 选择过滤条件时保存当前源单中使用了过滤行的字段
	 */
	public static final String WBCONDITIONJSON_TAG = "wbconditionjson_tag";

}
