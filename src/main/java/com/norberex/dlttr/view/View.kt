/*
 * Empty marker interface that screen contracts such as DeleteView extend.
 */
package com.norberex.dlttr.view

interface View
