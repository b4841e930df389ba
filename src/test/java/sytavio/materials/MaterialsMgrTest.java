/*
 * Loads three materials into MaterialsMgr's static catalogue, then checks grouping, the name
 * format, lookup by id and a null group. Because the catalogue is static, it is shared with any
 * other code in the same JVM that sets materials.
 */
package sytavio.materials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedList;

import org.junit.Test;

import evronia.typesg.Material;
import sytavio.enums.MaterialGroupType;

/**
 * The materials catalogue: a menu item's material group offers the materials of that type.
 */
public class MaterialsMgrTest {

	private static Material material(int id, MaterialGroupType group, String product, String brand) {
		Material m = new Material();
		m.setMaterialID(id);
		// The group enum's int value is stored as the material type, which is what the group
		// lookup matches on.
		m.setMaterialType(group.intValue());
		m.setProductName(product);
		m.setBrand(brand);
		return m;
	}

	@Test
	public void materialsAreOfferedByGroup() {
		LinkedList<Material> l = new LinkedList<Material>();
		l.add(material(1, MaterialGroupType.FILLING, "Flow", "Acme"));
		l.add(material(2, MaterialGroupType.IMPLANT, "Post 4mm", ""));
		l.add(material(3, MaterialGroupType.FILLING, "Bulk", "Acme"));
		MaterialsMgr.setMaterials(l);

		// Fillings come back in list order, ids 1 and 3. The name joins product and brand as "Flow
		// (Acme)", while an empty brand leaves only the product name. An unknown id 9 gives null,
		// and a null group gives an empty list.
		LinkedList<AMaterial> fillings = MaterialsMgr.getMaterialsInGroup(MaterialGroupType.FILLING);
		assertEquals(2, fillings.size());
		assertEquals("Flow (Acme)", fillings.get(0).getName());
		assertEquals("Post 4mm", MaterialsMgr.getAMaterial(2).getName());
		assertNull(MaterialsMgr.getMaterial(9));
		assertEquals(0, MaterialsMgr.getMaterialsInGroup(null).size());
	}
}
