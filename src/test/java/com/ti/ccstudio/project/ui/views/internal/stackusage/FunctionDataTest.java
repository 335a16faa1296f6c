/*
 * Tests how an annotation overlays a loaded FunctionData: attaching it changes nothing until the
 * annotated flag is set, after which the getters read the annotation. The test then checks the two
 * copies, cloneWithAnnonation keeping the annotation's values and cloneOriginal keeping the loaded
 * ones.
 */
package com.ti.ccstudio.project.ui.views.internal.stackusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.ui.views.internal.stackusage.FunctionData.FunctionPointer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** An annotation overlays the loaded values of a function; its two copies fold or bypass it. */
public class FunctionDataTest {

	private static ArrayList<FunctionPointer> callees(String name) {
		// Wrapped in an ArrayList so that clear() at the end can change the list.
		return new ArrayList<>(List.of(new FunctionPointer(name, 1, null)));
	}

	@Test
	public void annotationOverlaysTheLoadedValues() {
		FunctionData loaded = new FunctionData("f", "f.c", "0x3", false, false, true, true, true, "gcc", 0x10, 8, callees("g")); //$NON-NLS-1$
		FunctionData annotation = new FunctionData("f", null, null, true, true, false, false, false, null, 0, 40, callees("h")); //$NON-NLS-1$
		annotation.getCallee().get(0).calledTimes = 3;
		loaded.setAnnotatedData(annotation);
		// Attaching the annotation alone still gives the loaded 8.
		assertEquals(8, loaded.getUsedStackSpace());

		loaded.setAnnonated(true);
		// While annotated, this setter changes the loaded value; the getter below still reads the
		// annotation's 40, and the original clone shows 9.
		loaded.setUsedStackSpace(9);
		assertEquals(40, loaded.getUsedStackSpace());
		assertTrue(loaded.isIndirectCalls() && loaded.isCombined());
		assertFalse(loaded.isDefinitionSeen() || loaded.isHasStackUsageInfo());
		assertEquals("h", loaded.getCallee().get(0).function); //$NON-NLS-1$
		assertTrue(loaded.isCanOpenSourceFile());
		assertTrue(loaded.isFunctionInOriginal("g") && !loaded.isFunctionInOriginal("h")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(loaded.isFunctionInAnnontated("h")); //$NON-NLS-1$

		// The folded copy takes the annotation's values, including calledTimes 3, as its own.
		FunctionData folded = (FunctionData) loaded.cloneWithAnnonation();
		assertFalse(folded.isAnnotated());
		assertEquals(40, folded.getUsedStackSpace());
		assertEquals("h", folded.getCallee().get(0).function); //$NON-NLS-1$
		assertEquals(3, folded.getCallee().get(0).calledTimes);

		// Reset gives the loaded values back; they equal the loaded function, so no annotation is kept.
		FunctionData original = (FunctionData) loaded.cloneOriginal();
		assertEquals(9, original.getUsedStackSpace());
		assertTrue(loaded.isEqual(original));
		// The folded copy differs from the loaded values, 40 against 9.
		assertFalse(loaded.isEqual(folded));
		// Clearing the clone's callees leaves the loaded function's "g", so the two do not share
		// one list.
		original.getCallee().clear();
		assertTrue(loaded.isFunctionInOriginal("g")); //$NON-NLS-1$
	}
}
