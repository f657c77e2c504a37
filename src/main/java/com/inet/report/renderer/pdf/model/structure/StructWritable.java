/*
 * Values of the parent tree's /Nums array, written by writeTo2.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

interface StructWritable
{

    void writeTo2( MemoryStream out );
}
