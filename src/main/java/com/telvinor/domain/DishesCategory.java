/*
 * One menu category with its id, name and dishes. Unlike the other domain classes it is not
 * Serializable, so it cannot be put into a Bundle or Intent extra as a Serializable.
 */
package com.telvinor.domain;

import java.util.ArrayList;
import java.util.List;

public class DishesCategory {
	private int id;// 分类id
	private String name;// 分类名称
	/**
	 * Starts empty and has no setter. Callers add to the list returned by getDishes.
	 */
	private List<Dishes> dishes = new ArrayList<Dishes>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Dishes> getDishes() {
		return dishes;
	}
}
