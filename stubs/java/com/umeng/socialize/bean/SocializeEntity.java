// Stand-in for the Umeng social SDK (not served by any registry): the entity handed to listeners; it holds nothing.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
