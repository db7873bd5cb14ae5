/*
 * ButterKnife binding for PPEditCropActivity, which ButterKnife.bind locates by its class name; it
 * fills the three view fields from the inflated layout and clears them on unbind.
 */
package jp.co.pridavia.petaphoto.ui.crop;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class PPEditCropActivity_ViewBinding implements Unbinder
{
	private PPEditCropActivity target;


	public PPEditCropActivity_ViewBinding(PPEditCropActivity target, View source)
	{
		this.target = target;
		// findRequiredViewAsType throws when the id is missing from the layout or the view has a
		// different type.
		target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", PPCropImageView.class);
		target.maskView = Utils.findRequiredViewAsType(source, R.id.mask_view, "field 'maskView'", PPCropAreaView.class);
		target.frameListView = Utils.findRequiredViewAsType(source, R.id.frame_list_view, "field 'frameListView'", RecyclerView.class);
	}


	@Override
	public void unbind()
	{
		// Fields are nulled so views are not held past unbinding, and target is cleared last.
		target.imageView = null;
		target.maskView = null;
		target.frameListView = null;
		target = null;
	}
}
