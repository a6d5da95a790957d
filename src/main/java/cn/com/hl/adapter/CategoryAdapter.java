/*
 * Expandable list adapter over top-level CategoryBean groups. Group rows show a name and a
 * thumbnail loaded by the shared ImageLoader, and child rows show only a name. A group's children
 * are rebuilt on every request: its getChilds() value is written to JSON with Jackson and read
 * back as a List<CategoryBean>. getChildrenCount, getChild and getChildView therefore each repeat
 * that conversion. selectedGroup is only stored and returned for callers.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.CategoryBean;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseExpandableListAdapter {
	List<CategoryBean> categories;
	Context context;
	ObjectMapper mapper;
	private LayoutInflater inflater;
	/**
	 * -1 means no group is selected. The value is set and read only through the public accessors.
	 */
	private int selectedGroup=-1;

	DisplayImageOptions options;
	ImageLoader imageLoader;

	public CategoryAdapter(Context c, List<CategoryBean> categories) {
		super();
		this.categories = categories;
		this.context = c;
		mapper = new ObjectMapper();
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 初始化图片下载组件
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_empty)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
				.build();
		// The options above decode with integer subsampling and 2-byte RGB_565 pixels, cache
		// downloads on disk, and show ic_empty for empty URIs or failed loads. The loader is the
		// singleton initialized in MyApplication.
		imageLoader = ImageLoader.getInstance();
	}

	public int getSelectedGroup() {
		return selectedGroup;
	}

	public CategoryBean getChildBean(int groupPosition, int childPosition) {
		// childPosition must be below getChildrenCount for the same group.
		return getChildren(categories,groupPosition).get(childPosition);
	}

	/**
	 * Turns the group's children, whatever type getChilds returns, into CategoryBean objects
	 * through a JSON round trip. A null group or any conversion failure yields an empty list, so
	 * the group shows 0 children. groupPosition itself must be in range, or categories.get throws.
	 */
	List<CategoryBean> getChildren(List<CategoryBean> categories,int groupPosition) {
		CategoryBean bean = categories.get(groupPosition);
		List<CategoryBean> list = new ArrayList<CategoryBean>();
		if (bean != null) {
			try {
				String childrenStr = mapper.writeValueAsString(bean
						.getChilds());
				list = mapper.readValue(childrenStr,
						new TypeReference<List<CategoryBean>>() {
						});
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildBean(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their own group; for example, the first child of every
		// group has id 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.category_child_listview_item, null);
			holder = new ChildViewHolder();
			holder.nameView=(TextView)convertView.findViewById(R.id.fragment_category_child_listview_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// Rebuilds this group's child list on each bind just to read one name.
		holder.nameView.setText(getChildBean(groupPosition,childPosition).getName());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getChildren(categories,groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupBean(groupPosition);
	}

	public CategoryBean getGroupBean(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.category_parent_listview_item, null);
			holder = new GroupViewHolder();
			holder.imageView=(ImageView)convertView.findViewById(R.id.fragment_category_parent_listview_item_img);
			holder.nameView=(TextView)convertView.findViewById(R.id.fragment_category_parent_listview_item_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		CategoryBean bean = getGroupBean(groupPosition);
		String uri = bean.getThumb();
		holder.nameView.setText(bean.getName());
		// A null or empty thumb, or a failed load, shows ic_empty as set in the constructor's
		// options.
		imageLoader.displayImage(uri, holder.imageView, options);
		return convertView;
	}
	
	class GroupViewHolder{
		TextView nameView;
		ImageView imageView;
	}
	class ChildViewHolder{
		TextView nameView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Stores the value only. No data-set notification is fired.
	 */
	public void setSelectedGroup(int selectedGroup) {
		this.selectedGroup = selectedGroup;
	}
}
