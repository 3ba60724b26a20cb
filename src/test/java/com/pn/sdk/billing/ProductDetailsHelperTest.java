package com.pn.sdk.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsHelperTest {

    @Test
    public void formatPriceTrimsZerosAndPrefixesTheSymbol() {
        Locale.setDefault(Locale.US);
        assertEquals("$2.50", ProductDetailsHelper.formatPrice(2500000, "USD"));
        assertEquals("$2", ProductDetailsHelper.formatPrice(2000000, "USD"));
        // an unknown currency falls back to the bare amount
        assertEquals("2.00", ProductDetailsHelper.formatPrice(2000000, "XX"));
        assertEquals("-", ProductDetailsHelper.formatPrice(0, "XX"));
    }

    @Test
    public void priceRoundsUpToCents() {
        assertEquals(0.99, ProductDetailsHelper.getPriceDouble(990000), 0);
        assertEquals(1.24, ProductDetailsHelper.getPriceDouble(1234567), 0);
    }
}
