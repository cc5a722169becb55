/*
 * Maps one row of the xUtils table hqenterprises: an integer Id primary key plus code, name,
 * banner and product-name text columns, with getters and setters.
 */
package com.talrara.heqia.core.enterprises;

import kotlin.jvm.internal.Intrinsics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(
        name = "hqenterprises"
)
public final class HqEnterprise {
    /**
     * Stays 0 until set. AddEnterprise copies a stored row's Id here so that saveOrUpdate updates
     * that row instead of inserting.
     */
    @Column(
            name = "Id",
            isId = true
    )
    private int Id;
    /**
     * Code is the key that FindEnterprise and RemoveEnterprise look up. Code and Name are public,
     * so direct writes bypass the setters' null checks.
     */
    @Column(
            name = "Code"
    )
    public String Code = "";
    @Column(
            name = "Name"
    )
    public String Name = "";
    @Column(
            name = "Banner"
    )
    private String Banner = "";
    @Column(
            name = "ProductName"
    )
    private String ProductName = "";

    public final int getId() {
        return this.Id;
    }

    public final void setId(int value) {
        this.Id = value;
    }

    public final String getCode() {
        return this.Code;
    }

    public final void setCode(String value) {
        // Each setter throws on null before the field changes, so the non-private text fields
        // start as "" and stay non-null when set this way.
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.Code = value;
    }

    public final String getName() {
        return this.Name;
    }

    public final void setName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.Name = value;
    }

    public final String getBanner() {
        return this.Banner;
    }

    public final void setBanner(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.Banner = value;
    }

    public final String getProductName() {
        return this.ProductName;
    }

    public final void setProductName(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.ProductName = value;
    }
}
