/*
 * Checks that a subclass of ImportTable is set up by its init() and shows the defaults for
 * settings init leaves alone. The values are present right after construction, so init runs as
 * part of it. ItemImport sets label, sheet and header, four ImportField entries and one variable
 * definition. The test reads them back through the getters.
 */
package dravedor.erp.gotmodel.imex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * 导入定义：解决方案继承ImportTable，在init()中定义导入列与变量
 */
public class ImportTableTest {

	static class ItemImport extends ImportTable {
		@Override
		protected void init() {
			label = "物料导入";
			active = true;
			sheetName = "Items";
			hasHeader = true;
			// As the qty field's false shows, the third argument sets active. With the fourth
			// argument true, itemId and unitId become the identity fields.
			fields.add(new ImportField("itemId", "物料编号", true, true).setFieldType(DravedorDataType.TypeString));
			fields.add(new ImportField("name", "名称"));
			fields.add(new ImportField("qty", "数量", false).setFieldType(DravedorDataType.TypeDecimal));
			fields.add(new ImportField("unitId", "单位", true, true));
			// One variable definition is enough for hasVariables to answer true.
			variableDefinations.add(new ImportVarDefination());
		}
	}

	@Test
	public void subclassIsInitialisedWithItsFieldsAndVariables() {
		ItemImport definition = new ItemImport();
		// getImportLable and getLabel both return the label set in init.
		assertEquals("物料导入", definition.getImportLable());
		assertEquals("物料导入", definition.getLabel());
		assertTrue(definition.getActive());
		// Visibility, import mode, row type, write mode and transaction scope are not set in init,
		// so these checks show their defaults.
		assertFalse(definition.getVisible());
		assertEquals("Items", definition.getSheetName());
		assertTrue(definition.hasHeader());
		assertEquals(ImportMode.Append, definition.getImportMode());
		assertEquals(ImportRowType.DravedorRecord, definition.getRowType());
		assertEquals(ImportWriteMode.Save, definition.getWriteMode());
		assertEquals(TransactionScope.Global, definition.transactionScope);
		assertTrue(definition.hasVariables());

		List<ImportField> fields = definition.getImportFields();
		assertEquals(Arrays.asList("itemId", "name", "qty", "unitId"),
				fields.stream().map(ImportField::getFieldName).collect(Collectors.toList()));
		assertEquals(Arrays.asList("itemId", "unitId"), definition.getIdentityImportFields().stream()
				.map(ImportField::getFieldName).collect(Collectors.toList()));
		assertFalse(fields.get(2).getActive());
		assertEquals(DravedorDataType.TypeDecimal, fields.get(2).getFieldType());
		// A field given no type reports TypeNone and allows null.
		assertEquals(DravedorDataType.TypeNone, fields.get(1).getFieldType());
		assertEquals("名称", fields.get(1).getLabel());
		assertTrue(fields.get(1).isAllowNull());

		Object input = "x";
		// convertField hands back the very same object for a TypeString field, with no parse.
		assertSame(input, definition.convertField(fields.get(0), input));
	}
}
